/*
 * Extends the photo list adapter so that each bound row gets SuperSLIM layout parameters. As a
 * result the list lays out as sections, each with a full-width header followed by its items.
 */
package com.qihoo.gallery.home;

import android.support.v7.widget.RecyclerView;

import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMoreMode;
import com.qihoo.gallery.photo.PhotoListAdapter;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LinearSLM;

public class SectionedGridAdapter extends PhotoListAdapter<BaseMode> {
   public SectionedGridAdapter(int i, int increase) {
      super(i, increase);
   }

   /**
    * The base adapter binds the content first. The view type then chooses the layout, and types
    * other than 0, 1 and 3 keep their existing params.
    */
   public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      super.onBindViewHolder(viewHolder, position);
      BaseMode baseMode = this.modes.get(position);
      int type = this.getItemViewType(position);
      GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(viewHolder.itemView.getLayoutParams());
      // Items use their section header's position, taken from headId, as the first position, which
      // ties each item to its section.
      if(type == 1) {
         lp.setSlm(LinearSLM.ID);
         lp.setNumColumns(this.itemWidth);
         lp.isHeader = false;
         lp.setFirstPosition(baseMode.headId);
         viewHolder.itemView.setLayoutParams(lp);
      } else if(type == 3) {
         // A "more" entry takes its headId from the mode it wraps, so it lands in that mode's
         // section.
         ImageMoreMode moreMode = (ImageMoreMode)baseMode;
         BaseMode baseMode1 = moreMode.mBaseMode;
         lp.setNumColumns(this.itemWidth);
         lp.setFirstPosition(baseMode1.headId);
         lp.isHeader = false;
         viewHolder.itemView.setLayoutParams(lp);
      } else if(type == 0) {
         lp.headerDisplay = 17;
         lp.width = -1;
         lp.headerEndMarginIsAuto = true;
         lp.headerStartMarginIsAuto = true;
         lp.isHeader = true;
         lp.setSlm(GridSLM.ID);
         lp.setNumColumns(this.itemWidth);
         lp.setFirstPosition(position);
         viewHolder.itemView.setLayoutParams(lp);
      }

   }
}

package com.qihoo.gallery.home;

import android.support.v7.widget.RecyclerView;

import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMoreMode;
import com.qihoo.gallery.photo.PhotoListAdapter;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.e;

public class SectionedGridAdapter extends PhotoListAdapter<BaseMode> {
   public SectionedGridAdapter(int i, int increase) {
      super(i, increase);
   }

   /**
    * Lays out each item in the sectioned grid by view type.
    */
   public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      super.onBindViewHolder(viewHolder, position);
      BaseMode baseMode = (BaseMode)this.modes.get(position);
      int type = this.getItemViewType(position);
      GridSLM.LayoutParams lp = GridSLM.LayoutParams.a(viewHolder.itemView.getLayoutParams());
      // Type 1 and type 3 cells attach to their section through headId; type 3 reads it from the
      // wrapped mode.
      if(type == 1) {
         lp.c(e.a);
         lp.a(this.itemWidth);
         lp.e = false;
         lp.b(baseMode.headId);
         viewHolder.itemView.setLayoutParams(lp);
      } else if(type == 3) {
         ImageMoreMode moreMode = (ImageMoreMode)baseMode;
         BaseMode baseMode1 = moreMode.mBaseMode;
         lp.a(this.itemWidth);
         lp.b(baseMode1.headId);
         lp.e = false;
         viewHolder.itemView.setLayoutParams(lp);
      } else if(type == 0) {
         lp.f = 17;
         lp.width = -1;
         lp.j = true;
         lp.i = true;
         lp.e = true;
         lp.c(GridSLM.a);
         lp.a(this.itemWidth);
         lp.b(position);
         viewHolder.itemView.setLayoutParams(lp);
      }

   }
}

/*
 * Supplies the home screen's album, timeline and face tabs as fragments, with a matching title and
 * icon for each. It also records whichever fragment the pager currently shows.
 */
package com.qihoo.gallery.home;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qihoo.gallery.R;
import com.qihoo.gallery.helper.GalleryUtils;

public class HomePagerAdapter extends FragmentPagerAdapter {
   /**
    * titleIds and iconIds are indexed by the same position as getItem, so the entries must stay in
    * step with it.
    */
   public int[] titleIds = new int[]{R.string.fragment_photo_list_title, R.string.fragment_time_list_title, R.string.fragment_face_list_title};
   public int[] iconIds = new int[]{R.drawable.tab_bucket, R.drawable.tab_time, R.drawable.tab_person};
   /**
    * Set in setPrimaryItem, so it holds the shown page's fragment; it is null until the first page
    * is set.
    */
   Fragment currentFragment;
   private Context context;

   public HomePagerAdapter(FragmentManager fm, Context context) {
      super(fm);
      this.context = context;
   }

   public void setPrimaryItem(ViewGroup container, int position, Object object) {
      this.currentFragment = (Fragment)object;
      super.setPrimaryItem(container, position, object);
   }

   public CharSequence getPageTitle(int position) {
      return this.context.getString(this.titleIds[position]);
   }

   public Fragment getItem(int position) {
      // The face page is created with type_home_face and id -1; positions past 2 get null.
      return (Fragment)(position == 0?HomePageListBucketFragment.newInstance():(position == 1?HomePageDateListFragment.newInstance():(position == 2?HomePageFaceFragment.newInstance("type_home_face", -1L):null)));
   }

   public int getCount() {
      // On x86 devices only two pages are offered, which drops the face tab.
      return GalleryUtils.isX86()?2:this.titleIds.length;
   }

   public View getTabView(int position) {
      View av = LayoutInflater.from(this.context).inflate(R.layout.tab_item, (ViewGroup)null);
      ImageView icon = (ImageView)av.findViewById(R.id.imageView);
      icon.setImageResource(this.iconIds[position]);
      // Only the first tab's icon starts out selected.
      if(position == 0) {
         icon.setSelected(true);
      }

      return av;
   }
}

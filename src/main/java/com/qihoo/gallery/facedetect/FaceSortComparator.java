package com.qihoo.gallery.facedetect;

import java.util.Comparator;

/**
 * Ordering puts strangers first, then merged, then groups; among normal people, ones with
 * nameEditedTime > 0 come before ones with nameEditedTime < 0.
 */
class FaceSortComparator implements Comparator {
   final FaceDataManager manager;

   FaceSortComparator(FaceDataManager manager) {
      this.manager = manager;
   }

   @Override
   public int compare(Object first, Object second) {
      return this.comparePersons((PersonModel)first, (PersonModel)second);
   }

   public int comparePersons(PersonModel first, PersonModel second) {
      int result;
      if(second.isStranger() && !first.isStranger()) {
         result = 1;
      } else if(first.isStranger() && !second.isStranger()) {
         result = -1;
      } else if(second.isMerged() && !first.isMerged()) {
         result = 1;
      } else if(first.isMerged() && !second.isMerged()) {
         result = -1;
      } else if(second.isGroup() && !first.isGroup()) {
         result = 1;
      } else if(first.isGroup() && !second.isGroup()) {
         result = -1;
      } else if(first.isNormal() && second.isNormal()) {
         if(second.nameEditedTime > 0L && first.nameEditedTime < 0L) {
            result = 1;
         } else if(second.nameEditedTime < 0L && first.nameEditedTime > 0L) {
            result = -1;
         } else if(second.nameEditedTime > 0L && first.nameEditedTime > 0L) {
            // Ascending by nameEditedTime.
            result = Long.compare(first.nameEditedTime, second.nameEditedTime);
         } else {
            // A nameEditedTime of exactly 0 compares equal to anything, so the order is not
            // transitive.
            result = 0;
         }
      } else {
         result = 0;
      }

      return result;
   }
}

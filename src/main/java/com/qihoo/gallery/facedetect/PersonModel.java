/*
 * Represents one person cluster in the face gallery: its detected faces, averaged attributes, a
 * feature vector, a display name and a cropped face image saved at path. fromCursor rebuilds a
 * person from a row. addFaceAndUpdateStats adds a face, recomputes the mean age and the majority
 * gender and glass values, crops a face image when none exists yet and writes the row back through
 * PersonDBHelper. The type field selects normal, hidden, group, stranger or merged behaviour.
 * getDisplayName falls back from a stored name, to a group label, to a random tag name chosen by
 * age and gender.
 */
package com.qihoo.gallery.facedetect;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.text.TextUtils;

import com.qihoo.face360.FaceAttrInfo;
import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.thumbnail.ThumbnailUtils2;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.BitmapUtils;
import com.qihoo.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PersonModel extends BaseMode {
   public String extra;
   public String name;
   public String path;
   public float[] feature;
   public List<FaceAttrInfo> faces;
   public boolean selected=false;
   public int count=0;
   public int age=-1;
   public int glass=-1;
   public int gender=-1;
   /**
    * A value above 0 stops generateTagName from replacing the name and orders persons in
    * loadAllPersons.
    */
   public long nameEditedTime=0;
   public long id;
   /** Scan progress text "done/total" shown on the progress header. */
   public String label;
   /** Set on the list's first item when it is the scan-progress header. */
   public boolean isFirst;

   /**
    * 0 is normal, 1 hidden, 2 group, 3 stranger and 4 merged, as the is* checks below read it.
    */
   int type=0;
   public String contactName;
   public String contactNum;

   public PersonModel(){

   }

    public PersonModel(int type){
        this.type=type;
    }

    /**
     * Copies the stored fields but not type, selected, count, label, isFirst, extra or the running
     * face statistics, so the copy reads as a normal person. The feature array and faces list are
     * shared, not duplicated.
     */
    public PersonModel(PersonModel model){
        age=model.age;
        id = model.id;
        name = model.name;
        path = model.path;
        feature = model.feature;
        faces = model.faces;
        glass=model.glass;
        gender = model.gender;
        nameEditedTime=model.nameEditedTime;
        contactName = model.contactName;
        contactNum = model.contactNum;
    }

    public boolean isHidden(){
        return type ==1;
    }

    public boolean isStranger(){
        return type ==3;
    }
    
    public boolean isGroup(){
        return type ==2;
    }
    
    public boolean isMerged(){
        return type ==4;
    }
    
    /** The no-face bucket and the group photos cannot be merged with a person. */
    public boolean isExcludedItem(){
        return isHidden() || isGroup();
    }

    public boolean isNormal(){
        return type ==0;
    }

    /**
     * Returns null for a null cursor; faces are not loaded here, so the returned person has no
     * faces list.
     */
    public static PersonModel fromCursor(Cursor cursor){
        PersonModel person=null;
        if(cursor!=null){
            person = new PersonModel();
            person.id =cursor.getLong(cursor.getColumnIndex("_id"));
            person.name = cursor.getString(cursor.getColumnIndex("name"));
            person.path = cursor.getString(cursor.getColumnIndex("path"));
            String feat=(cursor.getString(cursor.getColumnIndex("feat")));
            // split drops the trailing empty piece, so "0.5_1.25_" yields {0.5, 1.25}, while empty
            // or null text leaves feature null.
            if(!TextUtils.isEmpty(feat)){
                String[] feats=feat.split("_");
                person.feature=new float[feats.length];
                for(int i=0;i<feats.length;i++){
                    person.feature[i]=Float.valueOf(feats[i]);

                }
            }
            person.age = cursor.getInt(cursor.getColumnIndex("age"));
            person.gender = cursor.getInt(cursor.getColumnIndex("gender"));
            person.glass=cursor.getInt(cursor.getColumnIndex("glass"));
            person.type=cursor.getInt(cursor.getColumnIndex("type"));
            person.nameEditedTime=cursor.getLong(cursor.getColumnIndex("name_edited"));
            person.contactName = cursor.getString(cursor.getColumnIndex("contact_name"));
            person.contactNum = cursor.getString(cursor.getColumnIndex("contact_num"));
        }
        return person;
    }

    public String getDisplayName(int width, int height) {
        if(!TextUtils.isEmpty(name )){
            return name ;
        }
        // The group label is stored in name, so later calls return it from the first check.
        if(isGroup()){
            name =AppContext.getAppContext().getResources().getString(R.string.face_group);
            return name;
        }
        generateTagName();
        if (TextUtils.isEmpty(name )){
            name ="未知";
        }
        return name;
    }
    /**
     * Builds a string resource key from gender and an age bucket: gender 0 with age 25 gives
     * tag_male_30, and gender 1 with age 65 gives tag_female_60_plus. Any gender other than 0
     * counts as female, and ages up to 5, including the -1 default, fall in bucket 5.
     */
    public void generateTagName(){
        if (nameEditedTime >0){
            return;
        }
        StringBuffer sb=new StringBuffer("tag_");
        if(gender ==0){
            sb.append("male_");
        }else{
            sb.append("female_");
        }
        if(age<=5){
            sb.append(5);
        }else if(age<10){
            sb.append(10);
        }else if(age<20){
            sb.append(20);
        }else if(age<30){
            sb.append(30);
        }else if(age<40){
            sb.append(40);
        }else if(age<60){
            sb.append(60);
        }else{
            sb.append("60_plus");
        }
        // A string resource must exist for every key the buckets can produce, because
        // getIdentifier returns 0 for an unknown name and getString(0) throws.
        int id = AppContext.getAppContext().getResources().getIdentifier(sb.toString(), "string", AppContext.getAppContext().getPackageName());
        String arr=AppContext.getAppContext().getResources().getString(id);
        if(!TextUtils.isEmpty(arr)){
            // The resource holds space-separated candidate names and one is picked at random; with
            // three names the index is 0, 1 or 2.
            String[] arra=arr.split(" ");
             name = arra[(int) (Math.random()*arra.length)];
        }
    }

    public void addFace(FaceAttrInfo face) {
        if (faces == null) {
            faces = new ArrayList<FaceAttrInfo>();
        }
        faces.add(face);
    }

    /**
     * These running totals serve addFaceAndUpdateStats only; they start at 0 for every new or
     * cursor-loaded model.
     */
    private int ageSum=0;
    private int glassCount=0;
    private int maleCount=0;
    public void addFaceAndUpdateStats(FaceAttrInfo face) {
        if (faces == null) {
            faces = new ArrayList<FaceAttrInfo>();
        }
        synchronized (faces) {
            faces.add(face);
            if(face.gender ==0){
                maleCount++;
            }
            if(face.glass==0){
                glassCount++;
            }
            ageSum+=face.age;
            // This is an integer mean: ages 30 and 25 give 55 / 2 = 27.
            age=ageSum/faces.size();
            // This needs a strict majority. Two males out of 3 faces gives 2 > 1, so gender 0,
            // while 2 out of 4 gives 2 > 2, which is false, so gender 1; glass follows the same
            // rule.
            gender =maleCount>faces.size()/2?0:1;
            glass=glassCount>faces.size()/2?0:1;
            generateFaceBitmap();
            PersonDBHelper.getInstance().updatePerson(this);
        }
    }

    public float[] getFeature() {
        // Only the first face's vector is used, and only while feature is unset, so later faces
        // never change it.
        if(faces!=null && faces.size()>0 && feature ==null){
            feature =faces.get(0).feat;
        }
        return feature;
    }

    private File getFaceBitmapFile(){
        if(TextUtils.isEmpty(path)){
            // Names the crop file by the current time in milliseconds under faceCache and keeps
            // that name in path, which then makes generateFaceBitmap return early.
            path = GalleryUtils.galleryDirPath +File.separator+"faceCache"+File.separator+System.currentTimeMillis();
        }
        File file=new File(path);
        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        Logger.debug("PersonModel", "generateFaceBitmapPath = " + path);
        return new File(path);
    }

    public void generateFaceBitmap(){
        if (!TextUtils.isEmpty(path) || faces == null){
            return;
        }
        GalleryUtils.getThirdScreenHeight();
        for(FaceAttrInfo face:faces){
            // A face without a rect ends the search for a crop source, even if later faces have
            // one.
            if(face.rect==null){
                return;
            }
            // Only faces wider than 50 pixels are cropped; the first such face is used and the
            // method returns after it.
            if((face.rect[2]-face.rect[0])>50){
                Logger.debug("PersonModel", "start generate face Bitmap");
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap faceBitmap=null;
                try {
                    boolean isShareable = false;
                    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(face.path, isShareable);
                    Rect faceBitmapRect = computeFaceRect(face, decoder.getWidth(), decoder.getHeight());
                    // outWidth and outHeight are set to the crop size so the sample size is worked
                    // out for the region, not the whole image.
                    opts.outWidth = faceBitmapRect.width();
                    opts.outHeight = faceBitmapRect.height();
                    opts.inSampleSize = ThumbnailUtils2.calculateInSampleSize(opts, 400, 250000);
                    Logger.debug("PersonModel", "generate face Bitmap path=" + face.path + " faceBitmapRect=" + faceBitmapRect + " info.rect=" + face.rect[1] + " " + face.rect[0] + "-" + face.rect[2] + " " + face.rect[3] + " decoder.Width_Height = " + decoder.getHeight() + "_" + decoder.getWidth());
                    faceBitmap = decoder.decodeRegion(faceBitmapRect, opts);
                    BitmapUtils.saveBitmap(faceBitmap, getFaceBitmapFile(), 100, Bitmap.CompressFormat.JPEG);
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    if (null != faceBitmap)
                        faceBitmap.recycle();
                }
                return;
            }
        }
    }

    /**
     * Widens the face box by its larger side on every edge, so a 100 x 80 box at
     * (100,100)-(200,180) becomes (0,0)-(300,280).
     */
    private Rect computeFaceRect(FaceAttrInfo face, int bitmapWidth, int bitmapHeight){
        Rect rect=new Rect();
        if(rect!=null) {
            int faceWidth = Math.max((face.rect[2] - face.rect[0]), (face.rect[3] - face.rect[1]));
            rect.left = face.rect[0] - faceWidth;
            rect.right = face.rect[2] + faceWidth;
            rect.top = face.rect[1] - faceWidth;
            rect.bottom = face.rect[3] + faceWidth;
            // When the widened box fits the image and the person is not a group, any edge past the
            // image border is clamped to it while the opposite edge stays put; for example, left
            // -80 and right 220 become left 0 and right 220.
            if (rect.width() <= bitmapWidth && rect.height() <= bitmapHeight && !this.isGroup()) {
                if (rect.left < 0) {
                    rect.left = 0;
                    rect.right = rect.width();
                } else if (rect.right > bitmapWidth) {
                    rect.right = bitmapWidth;
                    rect.left = bitmapWidth - rect.width();
                }
                if (rect.top < 0) {
                    rect.top = 0;
                    rect.bottom = rect.height();
                } else if (rect.bottom > bitmapHeight) {
                    rect.bottom = bitmapHeight;
                    rect.top = bitmapHeight - rect.height();
                }
            }else{
                // Otherwise the crop is the centred square of the shorter side: a 4000 x 3000
                // image gives offset 500 and the rect (500,0)-(3500,3000).
                int minBitmapSize = (bitmapWidth<bitmapHeight)?bitmapWidth:bitmapHeight;
                int maxBitmapSize = (bitmapWidth>bitmapHeight)?bitmapWidth:bitmapHeight;
                int offset = (maxBitmapSize-minBitmapSize)/2;
                if(bitmapWidth>bitmapHeight){
                    rect.set(offset, 0, minBitmapSize+offset, minBitmapSize);
                }else{
                    rect.set(0, offset, minBitmapSize, minBitmapSize+offset);
                }
            }
        }
        return rect;
    }

}

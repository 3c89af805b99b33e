/*
 * Merges EXIF metadata from one JPEG into another using Sanselan, stamps a fixed maker note, and
 * reads that note back. rewriteExifTags builds output sets for both files with getOutputSet and
 * copies each source directory's fields into the matching output directory from
 * findOrCreateDirectory. It then adds the maker note through setTagValue, writes the result to a
 * sibling .tmp file and swaps that in for the output file. getMakerNote reads the tag with
 * readTagValue and turns the numeric listing into text with decodeCharCodes.
 */
package com.qihoo.gallery.helper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ExifWriter {

    private static String[] exifTagNames = {
            "FNumber",
            "DateTime",
            "ExposureTime",
            "Flash",
            "FocalLength",
            "GPSAltitude",
            "GPSAltitudeRef",
            "GPSDateStamp",
            "GPSLatitude",
            "GPSLatitudeRef",
            "GPSLongitude",
            "GPSLongitudeRef",
            "GPSProcessingMethod",
            "GPSTimeStamp",
            "ImageLength",
            "ImageWidth",
            "ISOSpeedRatings",
            "Make",
            "Model",
            "WhiteBalance",
            "Orientation"
    };

    /**
     * Returns true only when the output file has been replaced by the rewritten copy; a byte-order
     * mismatch, any Sanselan or IO error, or a failed delete or rename gives false. A tag in
     * excludeTags that the source carries is removed from the output rather than copied.
     */
    public static boolean rewriteExifTags(File inputFile, File outputFile, List<TagInfo> excludeTags) {
        OutputStream os = null;
        // For example, /sdcard/a.jpg is first written to /sdcard/a.jpg.tmp, in the same directory
        // as the target.
        String outFileName = outputFile.getAbsolutePath() + ".tmp";
        File tmpOutputFile = null;
        try {
            tmpOutputFile = new File(outFileName);
            // read existing output set (if present); 73 is 'I', the Intel byte order
            final TiffOutputSet inputOutputSet = getOutputSet(inputFile, 73);
            // Passing the source's byte order means an output without EXIF gets a new set that
            // matches it; an output with its own EXIF keeps its order, which the check below
            // compares.
            final TiffOutputSet outputOutputSet = getOutputSet(outputFile, inputOutputSet.byteOrder);

            // there may be additional exif information in the source
            // file that isn't present in the output file. Add whatever
            // fields we can.
            if (inputOutputSet.byteOrder != outputOutputSet.byteOrder) {
                // cannot copy outputSet information to new outputSet,
                // due to byte order mismatch
                return false;
            }

            outputOutputSet.getOrCreateExifDirectory();

            List directories = inputOutputSet.getDirectories();
            for (int i = 0; i < directories.size(); i++) {
                TiffOutputDirectory outDir = (TiffOutputDirectory) directories.get(i);
                // Null only when adding the new directory fails; that directory's fields are then
                // skipped.
                TiffOutputDirectory outDir2 = findOrCreateDirectory(outputOutputSet, outDir);
                if (outDir2 != null) {
                    List fields = outDir.getFields();
                    for (int j = 0; j < fields.size(); j++) {
                        TiffOutputField field = (TiffOutputField) fields.get(j);
                        if (excludeTags != null && excludeTags.contains(field.tagInfo)) {
                            outDir2.removeField(field.tagInfo);
                        } else {
                            // Removing first means the tag ends up holding the source's field in
                            // place of whatever the output had.
                            outDir2.removeField(field.tagInfo);
                            outDir2.add(field);
                        }
                    }
                }
            }

            // Done after the merge so the fixed note overwrites any maker note copied from the
            // source.
            setMakerNote(outputOutputSet.getOrCreateExifDirectory(), outputOutputSet, "InfiniteGallery");

            // write output
            os = new BufferedOutputStream(new FileOutputStream(tmpOutputFile));
            // Reads the image data from outputFile itself and writes it with the merged metadata
            // to the temp file, so outputFile must stay intact until this completes.
            new ExifRewriter().updateExifMetadataLossless(outputFile, os, outputOutputSet);
            os.close();
            // Cleared so the finally block doesn't close the stream a second time.
            os = null;

            // swap output file
            if (!outputFile.delete()) {
                return false;
            }
            if (!tmpOutputFile.renameTo(outputFile)) {
                // keep the temp file, it now holds the only copy of the image
                tmpOutputFile = null;
                return false;
            }
            return true;
        } catch (ImageReadException e) {
            e.printStackTrace();
            return false;
        } catch (ImageWriteException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // close quietly
                }
            }
            // On success the rename has already moved the temp file, so exists() is false; on the
            // other failure paths the temp file is removed here.
            if (tmpOutputFile != null && tmpOutputFile.exists()) {
                tmpOutputFile.delete();
            }
        }
    }


    /**
     * Returns the file's existing EXIF as an editable set. Otherwise it returns a new empty set,
     * using the EXIF header's byte order if EXIF was found but gave no set, or else the byteOrder
     * argument.
     */
    private static TiffOutputSet getOutputSet(File jpegImageFile, int byteOrder) throws IOException, ImageReadException, ImageWriteException {
        IImageMetadata metadata = Sanselan.getMetadata(jpegImageFile);
        JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;

        TiffImageMetadata exif = null;
        if (null != jpegMetadata) {
            exif = jpegMetadata.getExif();

            if (null != exif) {
                TiffOutputSet outputSet = exif.getOutputSet();
                if (null != outputSet) {
                    return outputSet;
                }
            }
        }

        // no exif metadata.
        return new TiffOutputSet((exif != null) ? exif.contents.header.byteOrder : byteOrder);
    }

    /**
     * Looks the directory up by its type and, if it is missing, adds an empty one of the same
     * type; returns null when the add throws.
     */
    private static TiffOutputDirectory findOrCreateDirectory(TiffOutputSet outputSet, TiffOutputDirectory dir) {
        TiffOutputDirectory outDir = outputSet.findDirectory(dir.type);
        if (null == outDir) {
            // outputSet doesn't contain specified directory;
            // bring it into the output set.
            outDir = new TiffOutputDirectory(dir.type);
            try {
                outputSet.addDirectory(outDir);
            } catch (ImageWriteException e) {
                outDir = null;
            }
        }
        return outDir;
    }

    /**
     * Any encoding error is printed and swallowed, so the caller can't tell whether the note was
     * written.
     */
    public static void setMakerNote(TiffOutputDirectory outputDirectory, TiffOutputSet outputSet, String note) {
        setTagValue(outputDirectory, outputSet, ExifTagConstants.EXIF_TAG_MAKER_NOTE, note);
    }

    public static String getMakerNote(String fileName){
        return readTagValue(fileName, ExifTagConstants.EXIF_TAG_MAKER_NOTE);
    }

    /**
     * Encodes the string as ASCII in the set's byte order and builds a field of the tag's first
     * declared type, with the byte length as its count, replacing any earlier field for that tag.
     */
    private static void setTagValue(TiffOutputDirectory outDir, TiffOutputSet outputSet, TagInfo tagInfo, String value) {
        try {
            byte[] bytes = tagInfo.encodeValue(TiffFieldTypeConstants.FIELD_TYPE_ASCII, value, outputSet.byteOrder);
            TiffOutputField field = new TiffOutputField(tagInfo, tagInfo.dataTypes[0], bytes.length, bytes);
            outDir.removeField(field.tagInfo);
            outDir.add(field);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for non-JPEG metadata, a missing tag or any exception; a found field's value
     * description is decoded by decodeCharCodes as a list of char codes.
     */
    private static String readTagValue(String fileName, TagInfo tagInfo) {
        try {
            IImageMetadata metadata = Sanselan.getMetadata(new File(fileName));
            if (metadata instanceof JpegImageMetadata) {
                JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
                if (jpegMetadata != null) {
                    TiffField field = jpegMetadata.findEXIFValue(tagInfo);
                    if (field != null) {
                        return decodeCharCodes(field.getValueDescription());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns a list like "73, 110, 0" into characters, parsing each number as a char code. A
     * terminating NUL is dropped, so "73, 110, 0" and "73, 110" (as setTagValue writes it) both
     * become "In". A non-numeric part throws NumberFormatException.
     */
    public static String decodeCharCodes(String src) {
        StringBuffer sb = new StringBuffer();
        String[] parts = src.split(", ");
        for (int i = 0; i < parts.length - (parts[parts.length - 1].equals("0") ? 1 : 0); ++i) {
            sb.append((char) Integer.parseInt(parts[i]));
        }
        return sb.toString();
    }
}

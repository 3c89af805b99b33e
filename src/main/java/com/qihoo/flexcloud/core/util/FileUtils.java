/*
 * Classifies paths by extension, splits, joins and sizes them, and keeps the Android media store
 * in step with file changes. The extension lists feed containsExtension, which decides the image,
 * audio or video case for both deleteMediaEntry and scanFile. Both skip hidden paths; scanFile
 * passes existing media files to sendMediaScanBroadcast using CoreEnv.appContext. formatSize turns
 * a byte count into a KB, MB, GB or TB string.
 */
package com.qihoo.flexcloud.core.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.init.CoreEnv;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

@SuppressLint("DefaultLocale")
public class FileUtils {
	/**
	 * Each list holds 'lower_UPPER' pairs joined by '|'; containsExtension compares only the part
	 * before '_'.
	 */
	public static final String urlTypes = "url_URL";
	public static final String pdfTypes = "pdf_PDF";
	public static final String wordTypes = "doc_DOC|dot_DOT|docx_DOCX|docm_DOCM|dotx_DOTX|dotm_DOTM|wps_WPS";
	public static final String excelTypes = "xls_XLS|xlsx_XLSX|xlsm_XLSM|xltx_XLTX|xltm_XLTM|xlsb_XLSB|xlam_XLAM";
	public static final String pptTypes = "ppt_PPT|pptx_PPTX|pptm_PPTM|ppsx_PPSX|ppsm_PPSM|potx_POTX|potm_POTM|ppam_PPAM";
	public static final String textTypes = "txt_TXT|bat_BAT|bas_BAS|prg_PRG|cmd_CMD|rtf_RTF|ini_INI|log_LOG|dat_DAT|bin_BIN|hex_HEX|lrcx_LRCX|epub_EPUB|umd_UMD";
	public static final String webTypes = "xhtml_XHTML|asp_ASP|xml_XML|css_CSS|jsp_JSP|dtd_DTD|xsl_XSL|php_PHP|rb_RB|java_JAVA|cpp_CPP|hpp_HPP|mak_MAK|prj_PRJ|chm_CHM";
	public static final String imageTypes = "bmp_BMP|jpg_JPG|jpeg_JPEG|gif_GIF|png_PNG|ico_ICO";
	public static final String audioTypes = "mp3_MP3|adts_ADTS|ac3_AC3|aiff_AIFF|aifc_AIFC|caf_CAF|m4a_M4A|snd_SND|au_AU|sd2_SD2|wav_WAV|wma_WMA|flac_FLAC|ape_APE|aac_AAC|midi_MIDI|ogg_OGG|amr_AMR|dac_DAC|cda_CDA|sam_SAM|svx_SVX|vox_VOX|dwd_DWD|vce_VCE|smp_SMP|voc_VOC";
	public static final String videoTypes = "3gp_3GP|3gpp2_3GPP2|mp4_MP4|wmv_WMV|asf_ASF|avi_AVI|mov_MOV|rmvb_RMVB|rm_RM|swf_SWF|flv_FLV|mkv_MKV|m4v_M4V|mpv_MPV|webm_WEBM|mpg_MPG|f4v_F4V|qt_QT|mpeg4_MPEG4|3g2_3G2|tp_TP|vob_VOB|svcd_SVCD|dvd_DVD";
	public static final String archiveTypes = "apk_APK|iso_ISO|exe_EXE|img_IMG|000_000|001_001|7z_7Z|ace_ACE|ain_AIN|alz_ALZ|apz_APZ|arc_ARC|ari_ARI|arj_ARJ|axx_AXX|bhx_BHX|boo_BOO|bza_BZA|bz2_BZ2|bzip2_BZIP2|c00_C00|c01_C01|c02_C02|cab_CAB|car_CAR|cbr_CBR|cbz_CBZ|cp9_CP9|cpgz_CPGZ|cpt_CPT|dar_DAR|dd_DD|deb_DEB|dgc_DGC|dist_DIST|ecs_ECS|efw_EFW|fdp_FDP|gca_GCA|gzip_GZIP|ha_HA|hbc2_HBC2|hbe_HBE|hki1_HKI1|hki2_HKI2|hki3_HKI3|hpk_HPK|hyp_HYP|ice_ICE|imp_IMP|ipg_IPG|ipk_IPK|ish_ISH|jar_JAR|jgz_JGZ|jic_JIC|kgb_KGB|lbr_LBR|lha_LHA|lnx_LNX|lqr_LQR|lzh_LZH|lzma_LZMA|lzo_LZO|lzx_LZX|md_MD|mint_MINT|mou_MOU|mpkg_MPKG|mzp_MZP|nz_NZ|p7m_P7M|package_PACKAGE|pae_PAE|pak_PAK|paq6_PAQ6|paq7_PAQ7|paq8_PAQ8|par2_PAR2|pbi_PBI|pcv_PCV|pea_PEA|pf_PF|pim_PIM|pit_PIT|piz_PIZ|pkg_PKG|pup_PUP|puz_PUZ|pwa_PWA|qda_QDA|r00_R00|r01_R01|r02_R02|r03_R03|rar_RAR|rk_RK|rnc_RNC|rpm_RPM|rte_RTE|rz_RZ|rzs_RZS|s00_S00|s01_S01|s02_S02|s7z_S7Z|sar_SAR|sdn_SDN|sea_SEA|sfs_SFS|sfx_SFX|shar_SHAR|shk_SHK|shr_SHR|sit_SIT|sitx_SITX|spt_SPT|sqx_SQX|sqz_SQZ|tar_TAR|tbz2_TBZ2|tgz_TGZ|tlz_TLZ|uc2_UC2|uha_UHA|uue_UUE|vsi_VSI|wad_WAD|war_WAR|wot_WOT|xef_XEF|xez_XEZ|xpi_XPI|xxe_XXE|yz_YZ|zap_ZAP|zfsendtotarget_ZFSENDTOTARGET|zipx_ZIPX|zix_ZIX|zoo_ZOO|zz_ZZ";


	/**
	 * Lower-cases the extension and returns true if it equals the first half of any pair, e.g.
	 * 'JPG' against imageTypes matches 'jpg_JPG'. A null or empty extension returns false.
	 */
	public static boolean containsExtension(String source, String extension) {
		boolean result = false;
		String[] types = source.split("\\|");
		if(extension != null && !extension.equals("") ) {
			for(int i=0;i<types.length;i++) {
				String[] ps = types[i].split("_");
				if(ps == null || ps.length <= 0) {
					continue;
				}
				if(extension.toLowerCase().equals(ps[0])) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Drops one trailing slash, then keeps everything up to and including the last slash: '/a/b/'
	 * and '/a/b' both give '/a/'. Null, empty, '/' or a name with no slash gives '/'.
	 */
	public static String getParentPath(String path) {
		String result = "/";
		if (!TextUtils.isEmpty(path)) {
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			result = path.substring(0, path.lastIndexOf("/") + 1);
			if (TextUtils.isEmpty(result))
				result = "/";
		}
		return result;
	}

	/**
	 * Text after the last dot, e.g. 'x.tar.gz' gives 'gz'; null, no dot or a trailing dot gives an
	 * empty string.
	 */
	public static String getExtension(String uri) {
		if (uri != null) {
			int dot = uri.lastIndexOf(".");
			if(dot != -1) {
				return uri.substring(dot + 1);
			}
		}
		return "";
	}
	
	/**
	 * '/a/b.txt' gives 'b.txt' and '/a/b/' gives 'b'. A null argument throws inside the try, so
	 * the trace is printed and an empty string returned.
	 */
	public static String getFileName(String filename) {
		try {
			if(filename.endsWith("/")) {
				filename = filename.substring(0,filename.length()-1);
			}
			return filename.substring(filename.lastIndexOf("/") + 1, filename.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

    /**
     * Adds '/' after a part unless it already ends with one or is last: ('a', 'b/', 'c') gives
     * 'a/b/c'; no arguments give an empty string.
     */
    public static String joinPaths(String... paths) {
        StringBuilder builder = new StringBuilder();
        int length = paths.length;
        for (int i = 0; i < length; i++) {
            builder.append(paths[i]);
            if (!paths[i].endsWith("/") && i < length - 1) {
                builder.append("/");
            }
        }

        return builder.toString();
    }
	
	/**
	 * Hidden means some segment after a slash starts with a dot, as in '/sdcard/.cache/x.jpg'; a
	 * bare '.x' with no slash does not count.
	 */
	public static boolean isHidden(String path) {
		return path.contains("/.");
	}

	/**
	 * Builds text for a quoted LIKE pattern with '/' as escape character. Slashes are doubled
	 * first, or the escapes added afterwards would be doubled too. Quotes are doubled for the SQL
	 * literal, and the other listed characters get a '/' prefix: 'a_b%' becomes 'a/_b/%'.
	 */
	public static String escapeForLike(String string)
	{
		string = string.replace("/", "//");
		string = string.replace("'", "''");
		string = string.replace("[", "/[");
		string = string.replace("]", "/]");
		string = string.replace("%", "/%");
		string = string.replace("&", "/&");
		string = string.replace("_", "/_");
		string = string.replace("(", "/(");
		string = string.replace(")", "/)");
		return string;
	}

	public static void deleteMediaEntry(String path, ContentResolver resolver)
	{
		if (isHidden(path))
			return;
		// Taken before escaping: 'x.a_b' escaped reads 'x.a/_b', whose extension would match no
		// list.
		String extension = getExtension(path);
		path = escapeForLike(path);
		// The escaped path is matched as a LIKE pattern with '/' as the escape character
		if (containsExtension(FileUtils.imageTypes, extension))
		{
			// With every LIKE wildcard escaped and LOWER on both sides, this is a case-insensitive
			// exact match on the DATA column; only the first matching media type is deleted from,
			// and other extensions delete nothing.
			resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "LOWER(" + MediaStore.Images.ImageColumns.DATA + ") LIKE LOWER('" + path + "') ESCAPE '/'", null);
		} else if (containsExtension(FileUtils.audioTypes, extension))
		{
			resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "LOWER(" + MediaStore.Audio.AudioColumns.DATA + ") LIKE LOWER('" + path + "') ESCAPE '/'", null);
		} else if (containsExtension(FileUtils.videoTypes, extension))
		{
			resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "LOWER(" + MediaStore.Video.VideoColumns.DATA + ") LIKE LOWER('" + path + "') ESCAPE '/'", null);
		}
	}

	public static void scanFile(String path, ContentResolver resolver)
	{
		if (isHidden(path))
			return;
		// A scan requested before the file exists does nothing.
		if (!new File(path).exists())
			return;
		String extension = getExtension(path);
		boolean needMediaScanner = containsExtension(FileUtils.audioTypes, extension) ||
				containsExtension(FileUtils.imageTypes, extension) ||
				containsExtension(FileUtils.videoTypes, extension);
		// A directory reaches the broadcast only if its own name ends in a media extension.
		if (needMediaScanner)
		{
			sendMediaScanBroadcast(CoreEnv.appContext, path);
		}
	}
	
	/**
	 * A null path sends nothing; the directory branch addresses the media provider's receiver by
	 * class name, and any Throwable from sendBroadcast is printed and swallowed.
	 */
	private static void sendMediaScanBroadcast(Context context, String path) {
		if (path != null) {
			Intent intent = null;
			if (new File(path).isDirectory()) {
				// Directories trigger a rescan of the whole external storage
				intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
				intent.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerReceiver");
				intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
			} else {
				intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(new File(path)));
			}
			try {
				context.sendBroadcast(intent);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Picks the unit the size stays below and the decimals from the whole-unit count: above 100
	 * none, above 10 one, else two (one for GB). Non-positive sizes read '0 KB', 1 to 1023 bytes
	 * '1 KB'; 5000 bytes reads '4.88 KB'.
	 */
	public static String formatSize(long size) {
		String result = "";
		if (size <= 0) {
			result = "0 KB";
		} else if (size < 1024) {
			result = "1 KB";
		} else if (size < 1024 * 1024) {
			// Integer division decides, so 102399 bytes (99.999 KB) takes two decimals and prints
			// '100.00 KB'.
			if (size / 1024 > 100) {
				DecimalFormat df = new DecimalFormat("##0");
				result = df.format(roundToOneDecimal((double)size / 1024)) + " KB";
			} else if (size / 1024 > 10) {
				DecimalFormat df = new DecimalFormat("##0.0");
				result = df.format(roundToOneDecimal((double)size / 1024)) + " KB";
			} else {
				DecimalFormat df = new DecimalFormat("##0.00");
				result = df.format(roundToOneDecimal((double)size / 1024)) + " KB";
			}
		} else if (size < 1024 * 1024 * 1024) {
			if (size / (1024 * 1024) > 100) {
				DecimalFormat df = new DecimalFormat("##0");
				result = df.format(roundToOneDecimal((double)size / (1024 * 1024))) + " MB";
			} else if (size / (1024 * 1024) > 10) {
				DecimalFormat df = new DecimalFormat("##0.0");
				result = df.format(roundToOneDecimal((double)size / (1024 * 1024))) + " MB";
			} else {
				DecimalFormat df = new DecimalFormat("##0.00");
				result = df.format(roundToOneDecimal((double)size / (1024 * 1024))) + " MB";
			}
		} else if (size < 1024L * 1024 * 1024 *1024) {
			if (size / (1024L * 1024 * 1024) > 100) {
				DecimalFormat df = new DecimalFormat("##0");
				result = df.format(roundToOneDecimal((double)size / (1024 * 1024 *1024))) + " GB";
			} else if (size / (1024L * 1024 * 1024) > 10) {
				DecimalFormat df = new DecimalFormat("##0.0");
				result = df.format(roundToOneDecimal((double)size / (1024 * 1024 *1024))) + " GB";
			} else {
				DecimalFormat df = new DecimalFormat("##0.0");
				result = df.format(roundToOneDecimal((double)size / (1024 * 1024 * 1024))) + " GB";
			}
		} else {
			if (size / (1024L * 1024 * 1024 *1024) > 100) {
				DecimalFormat df = new DecimalFormat("##0");
				result = df.format((double)size / (1024L * 1024 *1024 *1024)) + " TB";
			} else if (size / (1024L * 1024 * 1024 *1024) > 10) {
				DecimalFormat df = new DecimalFormat("##0.0");
				result = df.format((double)size / (1024L * 1024 *1024 *1024)) + " TB";
			} else {
                DecimalFormat df = new DecimalFormat("##0.00");
				result = df.format((double)size / (1024L * 1024 *1024 *1024)) + " TB";
			}
		}

		return result;
	}
	
	/**
	 * The BigDecimal is read back with floatValue, so the returned double carries only float
	 * precision.
	 */
	public static double roundToOneDecimal(double num) {
		BigDecimal decimal = new BigDecimal(num);
		decimal.setScale(1, RoundingMode.HALF_UP);
		return decimal.floatValue();
	}
}

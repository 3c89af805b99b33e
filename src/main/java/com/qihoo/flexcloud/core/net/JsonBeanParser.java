/*
 * Converts JSON from the cloud service into bean objects for apps, messages, call logs, SMS
 * records, contacts, transfer jobs and file, photo and album nodes, and builds the JSON request
 * bodies for app id lists and contact uploads. Most parsers use org.json and copy a field only
 * when its key is present and not JSON null, so absent keys leave the bean's own defaults. Contact
 * sync results are instead streamed with android.util.JsonReader: parseSyncResult walks the
 * envelope, hands the "inc" object to parseIncrement, and that dispatches to the section parsers,
 * all writing into one shared ContactData. Each streaming helper expects the reader already inside
 * the object or array its caller opened and leaves it there for the caller to close.
 * buildUploadRequest goes the other way with JsonWriter, sorting cards and groups by changeType
 * into add, modify and delete sections.
 */
package com.qihoo.flexcloud.core.net;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.qihoo.flexcloud.core.beans.FileNode;
import com.qihoo.flexcloud.core.beans.Node;
import com.qihoo.flexcloud.core.beans.job.TransferBlock;
import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.core.beans.transfer.UploadBlock;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.module.app.AppPackageStore;
import com.qihoo.flexcloud.core.module.contact.ContactData;
import com.qihoo.flexcloud.core.util.ApiResponse;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.core.util.DataUtils;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.app.AppNode;
import com.qihoo.flexcloud.module.calllog.CallLogEntry;
import com.qihoo.flexcloud.module.contacts.ContactCard;
import com.qihoo.flexcloud.module.contacts.ContactGroup;
import com.qihoo.flexcloud.module.contacts.model.AddressBookDevice;
import com.qihoo.flexcloud.module.contacts.model.ContactChange;
import com.qihoo.flexcloud.module.contacts.model.GroupMembership;
import com.qihoo.flexcloud.module.light.LightNodeItem;
import com.qihoo.flexcloud.module.light.Message2;
import com.qihoo.flexcloud.module.photo.AlbumNode;
import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.flexcloud.module.sms.SmsRecord;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields; every member is static and works only on its arguments, grouped into nested
 * classes by data kind, with file-node and upload parsers at the top level.
 */
public class JsonBeanParser {
	public static class AppParser {
		
		/**
		 * Copies each key/value pair of the "suc" object into appStore through putPair, then each
		 * string of the "fail" array through addName; either section may be missing or null and is
		 * then skipped. Values are read with getString, so a numeric value arrives as its string
		 * form. A "suc" that is not an object, or a "fail" that is not an array, throws
		 * JSONException.
		 */
		public static void parseResult(JSONObject res, AppPackageStore appStore)throws JSONException {
			if (!res.isNull("suc")) {
				JSONObject sucobj = res.getJSONObject("suc");
				Iterator<String> keys = sucobj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					appStore.putPair(key, sucobj.getString(key));
				}
				
			}
			if (!res.isNull("fail")) {
				JSONArray failed = res.getJSONArray("fail");
				for (int i = 0; i < failed.length(); i++) {
					appStore.addName(failed.getString(i));
				}
			}
		}
		
		/**
		 * Reads the same "fail" array as parseResult but returns it as a new list; a missing or
		 * null "fail" gives an empty list, not null.
		 */
		public static ArrayList<String> parseFailList(JSONObject res)throws JSONException {
			ArrayList<String> failed = new ArrayList<String>();
			if (!res.isNull("fail")) {
				JSONArray ja = res.getJSONArray("fail");
				for (int i = 0; i < ja.length(); i++) {
					failed.add(ja.getString(i));
				}
			}
			return failed;
		}
		
		/**
		 * Serializes the ids in list order, e.g. ["a","b"] becomes the text ["a","b"]; an empty
		 * list gives "[]".
		 */
		public static String toJsonArray(ArrayList<String> appids) {
			JSONArray reqarray = new JSONArray();
			for (String appid : appids) {
				reqarray.put(appid);
			}
			return reqarray.toString();
		}
		
		/**
		 * Unlike toJsonArray, returns the empty string instead of "[]" when DataUtils.isEmpty
		 * reports the list empty, so callers can treat "" as nothing to send.
		 */
		public static String toJsonArrayOrEmpty(ArrayList<String> resetTag) {
			if (DataUtils.isEmpty(resetTag)) {
				return "";
			}
			JSONArray reqArray = new JSONArray();
			for (String appid : resetTag) {
				reqArray.put(appid);
			}
			return reqArray.toString();
		}
			
		/**
		 * Builds a map from package name to AppNode, one node per array element; each field is set
		 * only when its key is present and not null, and "ver_code" and "size" must be numeric or
		 * getInt/getLong throw.
		 */
		public static HashMap<String, AppNode> parseApps(JSONArray appsJA)throws JSONException {
			HashMap<String, AppNode> apps = new HashMap<String, AppNode>();
			int len = appsJA.length();
			for (int i = 0; i < len; i++) {
				JSONObject appjs = appsJA.getJSONObject(i);
				AppNode app = new AppNode();
				if (!appjs.isNull("apkid")) {
					app.mPackageName = appjs.getString("apkid");
				}
				
				if (!appjs.isNull("name")) {
					app.mAppName = appjs.getString("name");
				}
				
				if (!appjs.isNull("ver_name")) {
					app.mVersionName = appjs.getString("ver_name");
				}
				
				if (!appjs.isNull("ver_code")) {
					app.mVersionCode = appjs.getInt("ver_code");
				}
				
				if (!appjs.isNull("size")) {
					app.mFileSize = appjs.getLong("size");
				}
				
				if (!appjs.isNull("down_url")) {
					app.mDownUrl = appjs.getString("down_url");
				}
				
				if (!appjs.isNull("logo_url")) {
					app.mLogoUrl = appjs.getString("logo_url");
				}
				if (!appjs.isNull("id")) {
					app.mRid = appjs.getString("id");
				}
				if (!appjs.isNull("apk_md5")) {
					app.md5 = appjs.getString("apk_md5");
				}
				// Keyed by mPackageName, so a repeated "apkid" keeps only the later element, and
				// elements without "apkid" all share the key of AppNode's default mPackageName.
				apps.put(app.mPackageName, app);
			}
			return apps;
		}
	}
	
	/**
	 * Holds the field mapping shared by plain messages, call logs and SMS records; CallLogParser
	 * and SmsParser pass their own subclass instance into parseMessage.
	 */
	public static class MessageParser {
		/**
		 * Reads the value as a string so both 12 and "12" give 12L; an empty string gives 0, a
		 * missing key throws JSONException and non-numeric text throws NumberFormatException, so
		 * callers test isNull first because JSON null would read as the text "null".
		 */
		public static long getLongValue(JSONObject json, String key) throws JSONException {
			String str = json.getString(key);
			return TextUtils.isEmpty(str) ? 0 : Long.valueOf(str);
		}
		
		/**
		 * Same rules as getLongValue for int: "3" or 3 gives 3, "" gives 0, and a value outside
		 * int range or with letters throws NumberFormatException.
		 */
		public static int getIntValue(JSONObject json, String key) throws JSONException {
			String str = json.getString(key);
			return TextUtils.isEmpty(str) ? 0 : Integer.valueOf(str);
		}
		
		/**
		 * Fills m in place, creating a Message2 only when m is null, and returns that same
		 * instance, which lets callers pass a subclass and cast the result back to it.
		 */
		public static Message2 parseMessage(JSONObject jo, Message2 m) throws JSONException {
			if (m == null) {
				m = new Message2();
			}
			
			if (!jo.isNull("id")) {
				m.id = jo.getString("id");
			}
			
			if (!jo.isNull("uid")) {
				m.uid = jo.getString("uid");			
			}
			
			if (!jo.isNull("hash")) {
				m.hash = jo.getString("hash");			
			}
			
			if (!jo.isNull("address")) {
				m.address = jo.getString("address");
			}
			
			if (!jo.isNull("phone")) {
				m.phone = jo.getString("phone");
			}
			
			if (!jo.isNull("name")) {
				m.name = jo.getString("name");
			}
			
			if (!jo.isNull("date")) {
				m.date = jo.getLong("date");
			}
			
			if (!jo.isNull("body")) {
				m.body = jo.getString("body");
			}
			
			if (!jo.isNull("simid")) {
				m.simid = jo.getString("simid");
			}
			
			if (!jo.isNull("count")) {
				m.count = jo.getInt("count");
			}
			
			if (!jo.isNull("list")) {
				JSONArray listarray = jo.getJSONArray("list");
				// The nested "list" array replaces m.list entirely rather than appending.
				m.list = parseLightNodes(listarray);
			}
			return m;
		}
		
		/**
		 * Parses each element as a fresh Message2, keeping array order; every element must be an
		 * object or getJSONObject throws.
		 */
		public static ArrayList<Message2> parseMessages(JSONArray array) throws JSONException {
			ArrayList<Message2> messages = new ArrayList<Message2>(array.length());
			for (int i = 0, len = array.length(); i<len; i++) {
				JSONObject jo = array.getJSONObject(i);
				messages.add(parseMessage(jo, null));
			}
			return messages;
		}
		
		/**
		 * Only "hash" and "id" are read from each element; other keys are ignored and missing ones
		 * leave the item's defaults.
		 */
		public static ArrayList<LightNodeItem> parseLightNodes(JSONArray listarray) throws JSONException {
			ArrayList<LightNodeItem> nodes = new ArrayList<LightNodeItem>(listarray.length());
			for (int i = 0, len = listarray.length(); i < len; i++) {
				JSONObject listo = listarray.getJSONObject(i);
				LightNodeItem node = new LightNodeItem();
				if (!listo.isNull("hash")) node.hash = listo.getString("hash");
				if (!listo.isNull("id")) node.id = listo.getString("id");
				nodes.add(node);
			}
			return nodes;
		}
	}
	
	public static final class ContactParser {
		/**
		 * Streams the whole response: "data" holds "inc", "version" and "status", while top-level
		 * "errno" and "errmsg" report failure. Empty content and any exception during reading both
		 * surface as a plain Exception carrying the describeCode(30) text, without the original
		 * cause. Unknown keys at both levels are skipped, so extra server fields do not break
		 * parsing.
		 */
		public static ContactData parseSyncResult(final String content) throws Exception {
			if (TextUtils.isEmpty(content)) {
				throw new Exception(ErrorUtils.describeCode(30));
			}
			ContactData data = new ContactData();
			StringReader reader = new StringReader(content);
			JsonReader jreader = new JsonReader(reader);
			int errno = 0;
			String errmsg = "";
			try {
				jreader.beginObject();
				while (jreader.hasNext()) {
					String name = jreader.nextName();
					if ("data".equals(name)) {
						// A "data" value that is null, an array or a scalar is skipped, leaving
						// the returned ContactData empty.
						if (jreader.peek() != JsonToken.BEGIN_OBJECT) {
							jreader.skipValue();
						} else {
							jreader.beginObject();
							while (jreader.hasNext()) {
								String subname = jreader.nextName();
								if ("inc".equals(subname)) {
									// A null "inc" is skipped and continue moves on to the next
									// name inside "data".
									if (jreader.peek() == JsonToken.NULL) {
										jreader.skipValue();
										continue;
									}
									jreader.beginObject();
									parseIncrement(jreader, data);
									jreader.endObject();
								} else if ("version".equals(subname)) {
									data.setVersion(jreader.nextString());
								} else if ("status".equals(subname)) {
									int status = jreader.nextInt();
									data.setStatus(status);
								} else {
									jreader.skipValue();
								}
							}
							jreader.endObject();
						}
					} else if ("errno".equals(name)) {
						// A null "errno" leaves errno at 0, which counts as success below.
						if (jreader.peek() == JsonToken.NULL) {
							jreader.skipValue();
							continue;
						}
						errno = jreader.nextInt();
					} else if ("errmsg".equals(name)) {
						if (jreader.peek() == JsonToken.NULL) {
							jreader.skipValue();
							continue;
						}
						errmsg = jreader.nextString();
					} else {
						jreader.skipValue();
					}
				}
				jreader.endObject();
			} catch (Exception e) {
				throw new Exception(ErrorUtils.describeCode(30));
			}
			// Checked only after the whole body is read, and outside the try so it is not
			// rewrapped; e.g. {"errno":5,"errmsg":"x"} throws ManagedRuntimeException with
			// errorCode 5 and message "x", discarding any parsed data.
			if (errno != 0) {
				ApiResponse response = new ApiResponse();
				response.errorCode = errno;
				response.errorMessage = errmsg;
				throw new ManagedRuntimeException(response);
			}
			jreader.close();
			return data;
		}
		
		/**
		 * Reads the "fail" object inside "inc"; its "add", "delete" and "modify" values must each
		 * be objects, and each is opened and closed here around the matching section parser.
		 */
		public static void parseFailSection(JsonReader jreader, final ContactData data) throws IOException {
			while (jreader.hasNext()) {
				String subname = jreader.nextName();
				if ("add".equals(subname)) {
					jreader.beginObject();
					parseAddSection(jreader, data);
					jreader.endObject();
				} else if ("delete".equals(subname)) {
					jreader.beginObject();
					parseDeleteSection(jreader, data);
					jreader.endObject();
				} else if ("modify".equals(subname)) {
					jreader.beginObject();
					parseModifySection(jreader, data);
					jreader.endObject();
				} else {
					jreader.skipValue();
				}
			}
		}
		
		/**
		 * Dispatches the keys of the "inc" object: "add" and "modify" are arrays both read by
		 * parseChanges, tagged changeType 1 and 2, "delete" is an array read by parseDeletes, and
		 * "add_rids" and "fail" are objects.
		 */
		public static void parseIncrement(JsonReader jreader, final ContactData data) throws IOException {
			while (jreader.hasNext()) {
				String subname = jreader.nextName();
				if ("add_rids".equals(subname)) {
					jreader.beginObject();
					parseAddRids(jreader, data);
					jreader.endObject();
				} else if ("add".equals(subname)) {
					jreader.beginArray();
					parseChanges(jreader, data, 1);
					jreader.endArray();
				} else if ("delete".equals(subname)) {
					jreader.beginArray();
					parseDeletes(jreader, data);
					jreader.endArray();
				} else if ("modify".equals(subname)) {
					jreader.beginArray();
					parseChanges(jreader, data, 2);
					jreader.endArray();
				} else if ("fail".equals(subname)) {
					jreader.beginObject();
					parseFailSection(jreader, data);
					jreader.endObject();
				} else {
					jreader.skipValue();
				}
			}
		}
		
		/**
		 * Maps local ids to server rids: under "contact" or "group", each key is a decimal local
		 * id and each value a rid string, e.g. {"contact":{"17":"abc"}} calls putContactRid(17L,
		 * "abc"); a non-numeric key throws NumberFormatException.
		 */
		public static void parseAddRids(JsonReader jreader, ContactData data) throws IOException {
			while (jreader.hasNext()) {
				String subname = jreader.nextName();
				if (subname.equals("contact")) {
					jreader.beginObject();
					while (jreader.hasNext()) {
						String key = jreader.nextName();
						String value = jreader.nextString();
						data.putContactRid(Long.valueOf(key), value);
					}
					jreader.endObject();
				} else if (subname.equals("group")) {
					jreader.beginObject();
					while (jreader.hasNext()) {
						String key = jreader.nextName();
						String value = jreader.nextString();
						data.putGroupRid(Long.valueOf(key), value);
					}
					jreader.endObject();
				} else {
					jreader.skipValue();
				}
			}
		
		}
		
		/**
		 * Each array element is an object with "type", "rid" and "data"; type is copied into every
		 * resulting changeType. Locals are reset per element so values never carry over from the
		 * previous entry.
		 */
		public static void parseChanges(JsonReader jreader, ContactData data, int type) throws IOException {
			while (jreader.hasNext()) {
				jreader.beginObject();
				String objtype = "";
				String rid = "";
				String groupName = "";
				String vcard = "";
				while (jreader.hasNext()) {
					String key = jreader.nextName();
					if ("type".equals(key)) {
						objtype = jreader.nextString();
					} else if ("data".equals(key)) {
						// "data" is an object for groups, from which only "name" is kept, and a
						// plain string holding the vCard text for contacts.
						if (jreader.peek() == JsonToken.BEGIN_OBJECT) {
							jreader.beginObject();
							while (jreader.hasNext()) {
								String subname = jreader.nextName();
								if (subname.equals("name")) {
									groupName = jreader.nextString();
								} else {
									jreader.skipValue();
								}
							}
							jreader.endObject();
						} else {
							vcard = jreader.nextString();
						}
					} else if ("rid".equals(key)) {
						rid = jreader.nextString();
					} else {
						jreader.skipValue();
					}
				}
				// Any type other than "group", including a missing one, is treated as a contact
				// card, so a card is recorded even with an empty rid or vCard.
				if (objtype.equals("group")) {
					ContactGroup group = new ContactGroup();
					group.rid = rid;
					group.changeType = type;
					// A group with no name is not recorded at all.
					if (!TextUtils.isEmpty(groupName)) {
						group.name = groupName;
						data.addGroupChange(group);
					}
				} else {
					ContactCard card = new ContactCard();
					card.rid = rid;
					card.setVCard(vcard);
					card.changeType = type;
					data.addCardChange(card);
				}
				jreader.endObject();
			}
		
		}
		
		/**
		 * Each element is an object with "type" and "rid"; deleted groups become ContactGroup
		 * entries with changeType 3, while deleted contacts are recorded only by rid.
		 */
		public static void parseDeletes(JsonReader jreader, ContactData data) throws IOException {
			while (jreader.hasNext()) {
				jreader.beginObject();
				String objtype = "";
				String rid = "";
				while (jreader.hasNext()) {
					String key = jreader.nextName();
					if ("type".equals(key)) {
						objtype = jreader.nextString();
					} else if ("rid".equals(key)) {
						rid = jreader.nextString();
					} else {
						jreader.skipValue();
					}
				}
				// Closing the object before the emptiness check keeps the reader balanced when the
				// entry is skipped; without it the next beginObject would meet the end-of-object
				// token.
				jreader.endObject();
				if (TextUtils.isEmpty(objtype) || TextUtils.isEmpty(rid)) {
					continue;
				}
				if (objtype.equals("group")) {
					ContactGroup group = new ContactGroup();
					group.rid = rid;
					group.changeType = 3;
					data.addGroupChange(group);
				} else {
					data.addDeletedContact(rid);
				}
			}
		}
		
		/**
		 * Within "fail.add", "contact" is an array of numeric local ids, each recorded as a
		 * ContactChange with changeType 1, and "group" is an object from local id text to rid,
		 * each passed to addUploadedGroup with changeType 0.
		 */
		public static void parseAddSection(JsonReader jreader, final ContactData data) throws IOException {
			while (jreader.hasNext()) {
				String name = jreader.nextName();
				if (name.equals("contact")) {
					jreader.beginArray();
					while (jreader.hasNext()) {
						long value = jreader.nextLong();
						ContactChange change = new ContactChange();
						change.changeType = 1;
						change.isGroup = false;
						change.localId = value;
						data.addChange(change);
					}
					jreader.endArray();
				} else if (name.equals("group")) {
					jreader.beginObject();
					while (jreader.hasNext()) {
						// Group keys must be decimal numbers, e.g. "42" becomes localId 42; other
						// text throws NumberFormatException.
						long key = Long.valueOf(jreader.nextName());
						String rid = jreader.nextString();
						ContactGroup change = new ContactGroup();
						change.localId = key;
						change.rid = rid;
						change.changeType = 0;
						data.addUploadedGroup(change);
					}
					jreader.endObject();
				} else {
					jreader.skipValue();
				}
			}
		}
		
		/**
		 * Within "fail.delete", both "contact" and "group" are arrays of rid strings; every entry
		 * becomes a ContactChange with changeType 3, and isGroup tells the two lists apart.
		 */
		public static void parseDeleteSection(JsonReader jreader, final ContactData data) throws IOException {
			while (jreader.hasNext()) {
				String name = jreader.nextName();
				if (name.equals("contact")) {
					jreader.beginArray();
					while (jreader.hasNext()) {
						String rid = jreader.nextString();
						ContactChange change = new ContactChange();
						change.changeType = 3;
						change.isGroup = false;
						change.rid = rid;
						data.addChange(change);
					}
					jreader.endArray();
				} else if (name.equals("group")) {
					jreader.beginArray();
					while (jreader.hasNext()) {
						String rid = jreader.nextString();
						ContactChange change = new ContactChange();
						change.changeType = 3;
						change.isGroup = true;
						change.rid = rid;
						data.addChange(change);
					}
					jreader.endArray();
				} else {
					jreader.skipValue();
				}
			}
		}
		
		/**
		 * Within "fail.modify", contact entries are objects with "type" and "rid", while group
		 * entries are bare rid strings; all become ContactChange with changeType 2.
		 */
		public static void parseModifySection(JsonReader jreader, final ContactData data) throws IOException {
			while (jreader.hasNext()) {
				String name = jreader.nextName();
				if (name.equals("contact")) {
					jreader.beginArray();
					String rid = "";
					String type = "";
					while (jreader.hasNext()) {
						jreader.beginObject();
						// Reset per element so one entry's type or rid cannot leak into the next.
						type = "";
						rid = "";
						while (jreader.hasNext()) {
							String key = jreader.nextName();
							if (key.equals("type")) {
								type = jreader.nextString();
							} else if (key.equals("rid")) {
								rid = jreader.nextString();
							} else {
								jreader.skipValue();
							}
						}
						ContactChange change = new ContactChange();
						// A modify entry whose type is "delete" is flagged deleted but still
						// recorded with changeType 2.
						if (type.equals("delete")) {
							change.deleted = true;
						}
						change.changeType = 2;
						change.isGroup = false;
						change.rid = rid;
						data.addChange(change);
						jreader.endObject();
					}
					jreader.endArray();
				} else if (name.equals("group")) {
					jreader.beginArray();
					while (jreader.hasNext()) {
						String rid = jreader.nextString();
						ContactChange change = new ContactChange();
						change.changeType = 2;
						change.isGroup = true;
						change.rid = rid;
						data.addChange(change);
					}
					jreader.endArray();
				} else {
					jreader.skipValue();
				}
			}
		}
		
		/**
		 * Despite its name, addcards may hold cards of any change type; cards and groups are split
		 * by changeType and values outside 1 to 3 are dropped. Sections are written only when
		 * non-empty, so a request with nothing to send is "{}". New group G with localId 5 and new
		 * card C with localId 9 in "Work" give
		 * {"add":{"group":{"groups":{"5":{"name":"Work"}}},"contact":{"vcards":{"9":{"vcard":"…","groupid":[5]}}}}}.
		 * Modify and delete use arrays of rid objects instead of maps keyed by localId. Any
		 * exception yields null.
		 */
		public static String buildUploadRequest(ArrayList<ContactCard> addcards, ArrayList<ContactGroup> groups) {
			StringWriter sw = new StringWriter();
			try {ArrayList<ContactGroup> addgroups = new ArrayList<ContactGroup>();
				HashMap<String, Long> groupNameToId = new HashMap<String, Long>();
				JsonWriter writer = new JsonWriter(sw);
				ArrayList<ContactGroup> modifyGroups = new ArrayList<ContactGroup>();
				ArrayList<ContactGroup> deleteGroups = new ArrayList<ContactGroup>();
				ArrayList<ContactCard> cardsAdd = new ArrayList<ContactCard>();
				ArrayList<ContactCard> modifyCards = new ArrayList<ContactCard>();
				ArrayList<ContactCard> deleteCards = new ArrayList<ContactCard>();
				// changeType: 1 新增, 2 修改, 3 删除
				for (ContactGroup group : groups) {
					if (group.changeType == 1) {
						if (!TextUtils.isEmpty(group.name)) {
							addgroups.add(group);
							// Only groups added in this same request enter the map, and a repeated
							// name keeps the later localId.
							groupNameToId.put(group.name, group.localId);
						}
					} else if (group.changeType == 3) {
						deleteGroups.add(group);
					} else if (group.changeType == 2) {
						// A modified group without a name is left out of the request.
						if (!TextUtils.isEmpty(group.name)) modifyGroups.add(group);
					}
				}
				for (ContactCard card : addcards) {
					if (card.changeType == 1) {
						cardsAdd.add(card);
					} else if (card.changeType == 3) {
						deleteCards.add(card);
					} else if (card.changeType == 2) {
						modifyCards.add(card);
					}
				}
				
				writer.beginObject();
				if (!cardsAdd.isEmpty() || !addgroups.isEmpty()) {
					writer.name("add");
					writer.beginObject();
					if (!addgroups.isEmpty()) {
						writer.name("group");
						writer.beginObject();
						writer.name("groups");
						writer.beginObject();
						for (ContactGroup group : addgroups) {
							writer.name(String.valueOf(group.localId));
							writer.beginObject();
							writer.name("name");
							writer.value(group.name);
							writer.endObject();
						}
						writer.endObject();
						writer.endObject();
					}
					if (!cardsAdd.isEmpty()) {
						writer.name("contact");
						writer.beginObject();
						writer.name("vcards");
						writer.beginObject();
						for (ContactCard card : cardsAdd) {
							writer.name(String.valueOf(card.localId));
							writer.beginObject();
							writer.name("vcard");
							writer.value(card.getVCard().toVCard());
							// The "groupid" array is written whenever the card has a membership
							// list, even if no name resolves, giving "groupid":[].
							if (card.getVCard().getGroups() != null) {
								writer.name("groupid");
								writer.beginArray();
								for (GroupMembership membership : card.getVCard().getGroups()) {
									// Memberships in groups not being added in this request have
									// no local id here, so they are not written.
									if (groupNameToId.containsKey(membership.getGroupName())) {
										writer.value((groupNameToId.get(membership.getGroupName())));
									}
								}
								writer.endArray();
							}
							writer.endObject();
						}
						writer.endObject();
						writer.endObject();
					}
					writer.endObject();
				}
				if (!modifyCards.isEmpty() || !modifyGroups.isEmpty()) {
					writer.name("modify");
					writer.beginObject();
					if (!modifyGroups.isEmpty()) {
						writer.name("group");
						writer.beginObject();
						writer.name("groups");
						writer.beginArray();
						for (ContactGroup group : modifyGroups) {
							writer.beginObject();
							writer.name("rid");
							writer.value(group.rid);
							writer.name("name");
							writer.value(group.name);
							writer.endObject();
						}
						writer.endArray();
						writer.endObject();
					}
					if (!modifyCards.isEmpty()) {
						writer.name("contact");
						writer.beginObject();
						writer.name("vcards");
						writer.beginArray();
						for (ContactCard card : modifyCards) {
							writer.beginObject();
							writer.name("vcard");
							writer.value(card.getVCard().toVCard());
							writer.name("rid");
							writer.value(card.rid);
							if (card.getVCard().getGroups() != null) {
								writer.name("groupid");
								writer.beginArray();
								for (GroupMembership membership : card.getVCard().getGroups()) {
									if (groupNameToId.containsKey(membership.getGroupName())) {
										writer.value(groupNameToId.get(membership.getGroupName()));
									}
								}
								writer.endArray();
							}
							writer.endObject();
						}
						writer.endArray();
						writer.endObject();
					}
					writer.endObject();
				}
				if (!deleteGroups.isEmpty() || !deleteCards.isEmpty()) {
					writer.name("delete");
					writer.beginObject();
					if (!deleteGroups.isEmpty()) {
						writer.name("group");
						writer.beginObject();
						writer.name("groups");
						writer.beginArray();
						for (ContactGroup group : deleteGroups) {
							writer.beginObject();
							writer.name("rid");
							writer.value(group.rid);
							writer.endObject();
						}
						writer.endArray();
						writer.endObject();
					}
					if (!deleteCards.isEmpty()) {
						writer.name("contact");
						writer.beginObject();
						writer.name("vcards");
						writer.beginArray();
						for (ContactCard card : deleteCards) {
							writer.beginObject();
							writer.name("rid");
							writer.value(card.rid);
							writer.endObject();
						}
						writer.endArray();
						writer.endObject();
					}
					writer.endObject();
				}
				writer.endObject();
				// Flushing before reading the StringWriter makes sure everything the JsonWriter
				// buffered is in the returned text.
				writer.flush();
				String data = sw.toString();
				writer.close();
				return data;
			} catch (Exception e) {
			}
			return null;
		}
		
		/**
		 * Appends to the caller's lists from "data": "group" maps a rid to an object whose "name"
		 * is required, and "contact" maps a rid to its vCard string. Each card also gets an
		 * initial derived from its vCard display name by MiscUtils.getInitial. A missing or null
		 * "data" adds nothing.
		 */
		public static void parseContacts(JSONObject jo, ArrayList<ContactCard> contacts, ArrayList<ContactGroup> groups) throws JSONException {
			if (!jo.isNull("data")) {
				JSONObject data = jo.getJSONObject("data");
				if (!data.isNull("group")) {
					JSONObject jogroups = data.getJSONObject("group");
					Iterator<String> keys = jogroups.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						JSONObject group = jogroups.getJSONObject(key);
						ContactGroup contactGroup = new ContactGroup();
						contactGroup.rid = key;
						contactGroup.name =group.getString("name");
						groups.add(contactGroup);
					}
				}
				if (!data.isNull("contact")) {
					JSONObject vcards = data.getJSONObject("contact");
					Iterator<String> keys = vcards.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						String card = vcards.getString(key);
						ContactCard contactCard = new ContactCard();
						contactCard.rid = key;
						contactCard.setVCard(card);
						contactCard.initial = MiscUtils.getInitial(contactCard.getVCard().getDisplayName());
						contacts.add(contactCard);
					}
				}
			}
		}
		
		/**
		 * Appends one AddressBookDevice per array element; "version", "ctime" and the nested
		 * "addrbook_info" with "contacts" and "groups" are required and throw JSONException when
		 * absent, while "device_name" and "device_id" are optional. A null array adds nothing.
		 */
		public static void parseDevices(JSONArray jas, ArrayList<AddressBookDevice> devices) throws JSONException {
			if (devices == null) {
				devices = new ArrayList<AddressBookDevice>();
			}
			if (jas != null) {
				for (int i = 0, len = jas.length(); i < len; i++) {
					JSONObject jo = jas.getJSONObject(i);
					AddressBookDevice device = new AddressBookDevice();
					device.version = jo.getString("version");
					if (!jo.isNull("device_name")) {
						device.deviceName = jo.getString("device_name");
					} 
					if (!jo.isNull("device_id")) {
						device.deviceId = jo.getString("device_id");
					}
					device.createTime = jo.getString("ctime");
					// jo is reassigned to the nested object here, so every top-level field has to
					// be read before this line.
					jo = jo.getJSONObject("addrbook_info");
					device.contactCount = jo.getInt("contacts");
					device.groupCount = jo.getInt("groups");
					devices.add(device);
				}
			}
		}
	}
	
	public static class CallLogParser {
		public static ArrayList<CallLogEntry> parseCallLogList(JSONArray array) throws JSONException {
			ArrayList<CallLogEntry> logs = new ArrayList<CallLogEntry>(array.length());
			for (int i = 0, len = array.length(); i<len; i++) {
				JSONObject jo = array.getJSONObject(i);
				logs.add(parseCallLog(jo));
			}
			return logs;
		}
		
		/**
		 * parseMessage fills the shared fields into a new CallLogEntry and returns that same
		 * object, so the cast holds; the three extra fields go through the string-tolerant
		 * helpers, and "_new" counts as true for any nonzero value, e.g. "1" or 1.
		 */
		public static CallLogEntry parseCallLog(JSONObject jo) throws JSONException {
			CallLogEntry entry = (CallLogEntry) MessageParser.parseMessage(jo, new CallLogEntry());
			if (!jo.isNull("duration")) {
				entry.duration = MessageParser.getLongValue(jo, "duration");
			}
			
			if (!jo.isNull("type")) {
				entry.type = MessageParser.getIntValue(jo, "type");			
			}
			
			if (!jo.isNull("_new")) {
				entry.isNew = MessageParser.getIntValue(jo, "_new") != 0;			
			}
			return entry;
		}
	}
	
	public static class SmsParser {
		public static ArrayList<SmsRecord> parseSmsList(JSONArray array) throws JSONException {
			ArrayList<SmsRecord> logs = new ArrayList<SmsRecord>(array.length());
			for (int i = 0, len = array.length(); i<len; i++) {
				JSONObject jo = array.getJSONObject(i);
				logs.add(parseSms(jo));
			}
			return logs;
		}
		
		public static SmsRecord parseSms(JSONObject jo) throws JSONException {
			// Same approach as parseCallLog: shared fields first through parseMessage on a new
			// SmsRecord, then the SMS-only keys.
			SmsRecord entry = (SmsRecord) MessageParser.parseMessage(jo, new SmsRecord());
			if (!jo.isNull("threadId")) {
				entry.threadId = jo.getLong("threadId");
			} 
			
			if (!jo.isNull("person")) {
				entry.person = jo.getString("person");			
			}
			
			if (!jo.isNull("protocol")) {
				entry.protocol = MessageParser.getIntValue(jo, "protocol");			
			}
			if (!jo.isNull("_status")) {
				entry.status = MessageParser.getIntValue(jo, "_status");			
			}
			if (!jo.isNull("type")) {
				// org.json's getInt accepts numbers and numeric strings such as "2"; only
				// non-numeric text reaches the catch, where "send" in any case becomes 4 and any
				// other text, e.g. "inbox", becomes 1.
				try {
					entry.type = jo.getInt("type");			
				} catch (JSONException ignore) {
					String type = jo.getString("type");
					if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("send")) {
						entry.type = 4;
					} else {
						entry.type = 1;
					}
				}	
			}
			// Flag fields such as this one, "locked", "seen" and "hidden" use nonzero-is-true, so
			// both 1 and "1" set them.
			if (!jo.isNull("reply_path_present")) {
				entry.replyPathPresent = MessageParser.getIntValue(jo, "reply_path_present") != 0;			
			}
			if (!jo.isNull("subject")) {
				entry.subject = jo.getString("subject");			
			}
			if (!jo.isNull("serviceCenter")) {
				entry.serviceCenter = jo.getString("serviceCenter");			
			}
			if (!jo.isNull("locked")) {
				entry.locked = MessageParser.getIntValue(jo, "locked") != 0;			
			}
			if (!jo.isNull("errorCode")) {
				entry.errorCode = MessageParser.getIntValue(jo, "errorCode");			
			}
			if (!jo.isNull("seen")) {
				entry.seen = MessageParser.getIntValue(jo, "seen") != 0;			
			}
			if (!jo.isNull("gid")) {
				entry.groupId = jo.getString("gid");			
			}
			if (!jo.isNull("hidden")) {
				entry.hidden = MessageParser.getIntValue(jo, "hidden") != 0;			
			}	
			return entry;
		}
	}
	
	public static final class TransferParser {
		/**
		 * Expects jobj to wrap the details under one key that is the node id, e.g. {"n1":{...}};
		 * names() lists keys in JSONObject's own order, so with several keys the picked one
		 * follows that order, and an empty jobj has no names to read. Several keys land in
		 * differently named fields: "ver" into jobType, "dt" into fileName, "compress" into
		 * startBlock, "ptoken" into remoteDir and "real_qid" into remoteName.
		 */
		public static final TransferJob parseFileInfo(JSONObject jobj, TransferJob info) throws JSONException {
	        if (info == null) info = new TransferJob();
	        info.nid = jobj.names().getString(0);
	        JSONObject tmp = jobj.getJSONObject(info.nid);
	               
	        if (!tmp.isNull("fpath")) info.fpath = tmp.getString("fpath");
	        if (!tmp.isNull("ver")) info.jobType = tmp.getString("ver");
	        // "ctime" is preferred over "create_time" for ownerUid, and "mtime" over "modify_time"
	        // for createTime; the fallback key is read only when the first is missing or null.
	        if (!tmp.isNull("ctime")) info.ownerUid = tmp.getString("ctime");
	        else if (!tmp.isNull("create_time")) info.ownerUid = tmp.getString("create_time");
	        if (!tmp.isNull("mtime")) info.createTime = tmp.getString("mtime");
	        else if (!tmp.isNull("modify_time")) info.createTime = tmp.getString("modify_time");
	        if (!tmp.isNull("fsize")) info.fsize = tmp.getLong("fsize");
	        if (!tmp.isNull("fhash")) info.fileHash = tmp.getString("fhash");
	        if (!tmp.isNull("dt")) info.fileName = tmp.getString("dt");
	        // An inner "nid" overrides the wrapper key chosen above.
	        if (!tmp.isNull("nid")) info.nid = tmp.getString("nid");
	        if (!tmp.isNull("compress")) info.startBlock = tmp.getInt("compress");
	        // The whole inner object is handed to CloudApi.parseServerHost, which may read more
	        // than the "http" key tested here.
	        if (!tmp.isNull("http")) info.serverHost = CloudApi.parseServerHost(tmp);
	        if (!tmp.isNull("ptoken")) info.remoteDir = tmp.getString("ptoken");
	        if (!tmp.isNull("real_qid")) info.remoteName = tmp.getString("real_qid");
	        return info;
	    }
	    
	    /**
	     * Produces one TransferBlock per array element in order, copying each block field only
	     * when present; elements must be objects.
	     */
	    public static final ArrayList<TransferBlock> parseBlockEntries(JSONArray jlist) throws JSONException {
	        ArrayList<TransferBlock> binfo = new ArrayList<TransferBlock>();
	        for (int i = 0, blen = jlist.length(); i < blen; i++) {
	            JSONObject blockp = jlist.getJSONObject(i);
	            TransferBlock block = new TransferBlock();
	            if (!blockp.isNull("bidx")) block.blockIndex = blockp.getInt("bidx");
	            if (!blockp.isNull("boffset")) block.blockOffset = blockp.getLong("boffset");
	            if (!blockp.isNull("bsize")) block.blockSize = blockp.getLong("bsize");
	            if (!blockp.isNull("bhash")) block.blockHash = blockp.getString("bhash");
	            if (!blockp.isNull("dt")) block.blockTime = blockp.getString("dt");
	            binfo.add(block);
	        }
	        return binfo;
	    }
	}

    public static final class ThumbParser {

		/**
		 * 按type取nid或aid节点，加载出id => 缩略图(或预览图)url的映射
		 */
		public static final Map<String, String> parseThumbMap(JSONArray json, int type) {
			// Type 1 switches the key to "aid" and type 2 the value to "preview"; any other type
			// uses "nid" to "thumb", and the two switches never combine. Elements without the key
			// are skipped, a missing value maps to "" through optString, a repeated id keeps the
			// later value, and a malformed element is logged and skipped rather than ending the
			// loop.
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0, len = json.length(); i < len; i++) {
				try {
					JSONObject obj = json.getJSONObject(i);
					String from = "nid";
					String to = "thumb";
					if (type == 1) {
						from = "aid";
					} 
					if (type == 2) {
						to = "preview";
					}
					if (!obj.isNull(from)) {
						String key = obj.getString(from);
						String thumb = obj.optString(to);
						map.put(key, thumb);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return map;
		}
	}
    
    /**
     * Starts from the common file-node fields, then "ext_time" in seconds becomes milliseconds,
     * e.g. 1500000000 gives 1500000000000. Coordinates arrive as strings: an empty string keeps
     * the default, while non-numeric text throws NumberFormatException. "fsize" is stored in size
     * here, in addition to countSize set by fillFileNode.
     */
    public static PhotoNode parsePhotoNode(JSONObject jobj) throws JSONException {
        PhotoNode node = new PhotoNode();
        fillFileNode(node, jobj);
        if (!jobj.isNull("ext_time")) node.date_taken = jobj.getLong("ext_time") * 1000;
        if (!jobj.isNull("width")) node.width = jobj.getLong("width");
        if (!jobj.isNull("height")) node.height = jobj.getLong("height");
        if (!jobj.isNull("latitude")) {
        	String latstr = jobj.getString("latitude");
        	if (!TextUtils.isEmpty(latstr)) {
        		node.latitude = Double.parseDouble(latstr);
        	}
        }
        if (!jobj.isNull("longitude")) {
        	String lonstr = jobj.getString("longitude");
        	if (!TextUtils.isEmpty(lonstr)) {
        		node.longitude = Double.parseDouble(lonstr);
        	}
        }
        if (!jobj.isNull("fsize")) node.size = jobj.getLong("fsize");
        return node;
    }

    /**
     * bucket_display_name copies name after fillFileNode, so it holds the last path segment of
     * "fname" or "name"; photo and video counts come from "count" and "vcount".
     */
    public static AlbumNode parseAlbumNode(JSONObject jobj) throws JSONException {
        AlbumNode node = new AlbumNode();
        fillFileNode(node, jobj);
        node.bucket_display_name = node.name;
        if (!jobj.isNull("count")) {
            node.bucket_photo_num = jobj.getInt("count");
        }
        if (!jobj.isNull("vcount")) node.bucket_video_num = jobj.getInt("vcount");
        return node;
    }

    public static FileNode parseFileNode(JSONObject jobj) throws JSONException {
        FileNode node = new FileNode();
        fillFileNode(node, jobj);
        return node;
    }

    /**
     * Does nothing when node is null. path_remote keeps the full remote path while name keeps only
     * its last segment via File.getName, e.g. "/photos/a.jpg" gives name "a.jpg". "name" is
     * applied after "fname", and "fhash" after "file_hash", so the later key wins when both are
     * present; "aid" is stored in pid.
     */
    public static void fillFileNode(FileNode node, JSONObject jobj) throws JSONException {
        if (node != null) {
            if (!jobj.isNull("nid")) node.nid = jobj.getString("nid");
            if (!jobj.isNull("uid")) node.uid = jobj.getString("uid");
            if (!jobj.isNull("aid")) node.pid = jobj.getString("aid");
            if (!jobj.isNull("fname")) {
            	node.path_remote = jobj.getString("fname");
            	node.name = jobj.getString("fname");
            	node.name = new File(node.name).getName();
            }
            if (!jobj.isNull("name")) {
            	node.path_remote = jobj.getString("name");
            	node.name = jobj.getString("name");
            	node.name = new File(node.name).getName();
            }
            if (!jobj.isNull("type")) node.type = jobj.getLong("type");
            if (!jobj.isNull("status")) node.status = jobj.getInt("status");
            if (!jobj.isNull("create_time")) node.create_time = jobj.getLong("create_time");
            if (!jobj.isNull("modify_time")) node.modify_time = jobj.getLong("modify_time");
            if (!jobj.isNull("attribute")) node.attribute = jobj.getLong("attribute");
            if (!jobj.isNull("file_hash")) node.fileHash = jobj.getString("file_hash");
            if (!jobj.isNull("fhash")) node.fileHash = jobj.getString("fhash");
            if (!jobj.isNull("ver"))  node.version = jobj.getLong("ver");
            if (!jobj.isNull("fsize"))  node.countSize = jobj.getLong("fsize");
        }
    }

    /**
     * Fills node, creating a FileNode when it is null, and returns it. When "same_node" is 1 the
     * id comes from "all_nid", otherwise from "nid"; optInt gives 0 for a missing flag, and the
     * chosen id key is required, so its absence throws JSONException. Unlike fillFileNode, it
     * reads "pid" and "count_size" and keeps only the last segment of "name".
     */
    protected static Node parseNodeInto(JSONObject jobj, FileNode node) throws JSONException {
        if (node == null) node = new FileNode();
        if (jobj.optInt("same_node") == 1) {
            node.nid = jobj.getString("all_nid");
        } else {
            node.nid = jobj.getString("nid");
        }
        if (!jobj.isNull("uid")) node.uid = jobj.getString("uid");
        if (!jobj.isNull("pid")) node.pid = jobj.getString("pid");
        if (!jobj.isNull("name")) {
        	node.name = jobj.getString("name");
        	node.name = new File(node.name).getName();
        }
        if (!jobj.isNull("type")) {}
        if (!jobj.isNull("count_size")) node.countSize = jobj.getLong("count_size");
        if (!jobj.isNull("status")) node.status = jobj.getInt("status");
        if (!jobj.isNull("create_time")) node.create_time = jobj.getLong("create_time");
        if (!jobj.isNull("modify_time")) node.modify_time = jobj.getLong("modify_time");
        if (!jobj.isNull("attribute")) node.attribute = jobj.getLong("attribute");
        if (!jobj.isNull("file_hash")) node.fileHash = jobj.getString("file_hash");
        if (!jobj.isNull("ver")) node.version = jobj.getLong("ver");
        return node;
    }

    /**
     * Always works on a new FileNode and ignores the return value of parseNodeInto, which is that
     * same node.
     */
    protected static FileNode parseFileNodeFull(JSONObject jobj) throws JSONException {
        FileNode node = new FileNode();
        parseNodeInto(jobj, node);
        return node;
    }

    /**
     * Several keys fill differently named fields: "found" into foundFlag, "uid" into serverPath,
     * "stage" into uploadState, "status" into attempts and "tid" into serverToken.
     */
    protected static UploadBlock parseBlockInfo(JSONObject jblock) throws JSONException {
        UploadBlock block = new UploadBlock();

        if (!jblock.isNull("bhash")) block.blockHash = jblock.getString("bhash");

        if (!jblock.isNull("bidx")) block.blockIndex = jblock.getInt("bidx");

        if (!jblock.isNull("boffset")) block.blockOffset = jblock.getLong("boffset");

        if (!jblock.isNull("bsize")) block.blockSize = jblock.getLong("bsize");

        if (!jblock.isNull("found")) block.foundFlag = jblock.getInt("found");

        if (!jblock.isNull("uid")) block.serverPath = jblock.getString("uid");

        if (!jblock.isNull("stage")) block.uploadState = jblock.getInt("stage");

        if (!jblock.isNull("status")) block.attempts = jblock.getInt("status");

        if (!jblock.isNull("tid")) block.serverToken = jblock.getString("tid");
        
        return block;
    }

    /**
     * "node_info" may be an array, whose first element is used, or a single object; optJSONArray
     * returns null for an object, which selects the second branch, and an empty array throws at
     * getJSONObject(0). Other keys map across names: "autoCommit" to blockCount, "tk" to remoteId,
     * "same_node" to doneBlocks and "aid" to errorMessage.
     */
    protected static UploadJobInfo parseTaskInfo(JSONObject jobj) throws JSONException {
        UploadJobInfo info = new UploadJobInfo();
        if (!jobj.isNull("autoCommit")) info.blockCount = jobj.getInt("autoCommit");

        if (!jobj.isNull("tk")) info.remoteId = jobj.getString("tk");

        if (!jobj.isNull("etk")) info.uploadToken = jobj.optString("etk");

        if (!jobj.isNull("http")) info.serverHost = CloudApi.parseServerHost(jobj);

        if (!jobj.isNull("found")) info.foundCount = jobj.getInt("found");

        if (!jobj.isNull("ver")) info.jobType = jobj.getString("ver");

        if (!jobj.isNull("node_info")) {
            JSONArray ginfo = jobj.optJSONArray("node_info");
            if (ginfo != null) {
                info.node = parseFileNode(ginfo.getJSONObject(0));
            } else {
                info.node = parseFileNode(jobj.getJSONObject("node_info"));
            }
        }

        if (!jobj.isNull("same_node")) info.doneBlocks = jobj.getInt("same_node");
        
        if (!jobj.isNull("ptoken")) info.remoteDir = jobj.getString("ptoken");
        if (!jobj.isNull("real_qid")) info.remoteName = jobj.getString("real_qid");
        if (!jobj.isNull("aid")) info.errorMessage = jobj.getString("aid");
        if (!jobj.isNull("nid")) info.nid = jobj.getString("nid");

        return info;
    }

    /**
     * Reads "tid" into mediaTag and "btotal" into totalBlock, then appends one parsed UploadBlock
     * per "block_info" element to the list held in info.blocks.
     */
    protected static UploadJobInfo parseTaskBlocks(JSONObject jobj) throws JSONException {
        UploadJobInfo info = new UploadJobInfo();

        if (!jobj.isNull("tid")) info.mediaTag = jobj.getString("tid");

        if (!jobj.isNull("btotal")) info.totalBlock = jobj.getInt("btotal");

        // has() is true for a JSON null too, so "block_info": null reaches getJSONArray and throws
        // JSONException.
        if (jobj.has("block_info")) {
            ArrayList<UploadBlock> blist = info.blocks;
            JSONArray jlist = jobj.getJSONArray("block_info");
            for (int i = 0, blen = jlist.length(); i < blen; i++) {
                blist.add(parseBlockInfo(jlist.getJSONObject(i)));
            }
        }
        return info;

    }

    /**
     * Reads only the four summary keys; here "tk" goes into uploadKey, whereas parseTaskInfo
     * stores the same key in remoteId.
     */
    protected static UploadJobInfo parseTaskSummary(JSONObject jobj) throws JSONException {
        UploadJobInfo info = new UploadJobInfo();
        if (!jobj.isNull("ver"))  info.jobType = jobj.getString("ver");

        if (!jobj.isNull("tk")) info.uploadKey = jobj.getString("tk");
        
        if (!jobj.isNull("etk")) info.uploadToken = jobj.optString("etk");

        if (!jobj.isNull("autoCommit")) info.blockCount = jobj.getInt("autoCommit");

        return info;
    }
    
}

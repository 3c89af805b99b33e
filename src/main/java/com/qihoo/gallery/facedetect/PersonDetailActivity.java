/*
 * Photo list for one person, opened through start2, which fills the extras PhotoListActivity reads
 * and suppresses the transition animation. Its menu adds an action that opens FaceGroupActivity
 * for that person.
 */
package com.qihoo.gallery.facedetect;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.qihoo.gallery.R;
import com.qihoo.gallery.photo.PhotoListActivity;

public class PersonDetailActivity extends PhotoListActivity
{

	public static void start2(Activity activity, String key, String name, String title, int top, int left)
	{
		Intent intent = new Intent(activity, PersonDetailActivity.class);
		intent.putExtra("key_title", title);
		intent.putExtra("query_category", "query_category_image");
		intent.putExtra("query_list_group_by", key);
		// The value passed as name is later parsed as the person id, so it must be decimal text.
		intent.putExtra("query_list_group_by_value", name);
		intent.putExtra("query_list_view_top", top);
		intent.putExtra("query_list_view_left", left);
		intent.putExtra("from_where", "from_face");
		activity.startActivity(intent);
		// Zero resource ids mean no enter or exit animation.
		activity.overridePendingTransition(0, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_person_detail, menu);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_face_group)
		{
			// A value that is not a decimal number makes parseLong throw NumberFormatException.
			FaceGroupActivity.start(this, Long.parseLong(getIntent().getStringExtra("query_list_group_by_value")));
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
}

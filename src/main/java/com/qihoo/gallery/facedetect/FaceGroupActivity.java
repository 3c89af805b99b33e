/*
 * Opens for one person id and hosts a HomePageFaceFragment of type "type_face_group" in select
 * mode. A button labelled with the person's name commits the fragment's selected faces and then
 * closes the screen.
 */
package com.qihoo.gallery.facedetect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.qihoo.gallery.R;
import com.qihoo.gallery.base.StatBaseActivity;
import com.qihoo.gallery.home.HomePageFaceFragment;

public class FaceGroupActivity extends StatBaseActivity implements View.OnClickListener
{
	ActionBar actionBar;
	private HomePageFaceFragment faceFragment;
	/**
	 * Select mode is switched on only at the first onResume, after onCreate has committed the
	 * fragment.
	 */
	public boolean pendingLoad = true;
	String groupName = null;
	private Button actionButton;


	public static void start(Context context, long rowId)
	{
		Intent intent = new Intent(context, FaceGroupActivity.class);
		intent.putExtra("rowId", rowId);
		context.startActivity(intent);
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_face_group;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		adjustToolbarForStatusBar();
		actionBar = getSupportActionBar();

		Intent intent = getIntent();
		actionBar.setTitle(R.string.face_group_activity_title);

		// The id must belong to a person in FaceDataManager's current list, because that person's
		// name is read below.
		long rowId = getIntent().getLongExtra("rowId", -1);

		if (intent != null)
		{
			faceFragment = HomePageFaceFragment.newInstance("type_face_group", rowId);
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, faceFragment).commit();
		}


		actionButton = (Button) findViewById(R.id.button);
		PersonModel person = FaceDataManager.getInstance().findFaceById(rowId);
		groupName = person.name;
		actionButton.setText(getResources().getString(R.string.face_group_button_text, person.name));
		actionButton.setOnClickListener(this);
		setupActionBar();
	}

	public void setButtonText(String name)
	{
		actionButton.setText(getResources().getString(R.string.face_group_button_text, name));
	}

	/**
	 * Restores the label from the name captured in onCreate, undoing setButtonText.
	 */
	public void refreshButtonText()
	{
		actionButton.setText(getResources().getString(R.string.face_group_button_text, groupName));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (pendingLoad)
		{
			pendingLoad = false;
			faceFragment.setSelectMode(true);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	private void setupActionBar()
	{
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
			case R.id.button:
				// Selections are committed before finish so they are applied while the fragment
				// still exists.
				faceFragment.commitSelectedFaces();
				finish();
				break;
		}
	}
}

/*
 * Lists one directory per activity instance and returns the chosen path in the result extras
 * "chosenDir" and "caller". Tapping a file returns its path. Tapping a directory opens a new
 * FilePicker for it with the same options, and onActivityResult passes the child's result up and
 * finishes each level in turn. The button returns the current directory. Options come from the
 * extras startDir, showHidden, selectDir, filterExt and caller.
 */
package com.valsano.perfectplayer.util;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.eagleiv.yb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FilePicker extends ListActivity
{
	private File currentDir;
	private boolean hasParentEntry = false;

	private boolean showHidden = false;
	private boolean selectDir = false;
	private String filterExt = null;
	private String caller = null;

	/**
	 * Builds the rows in order: parent first if there is one, then sorted subdirectories, then
	 * matching files unless only directories are wanted. Row positions in the list index this
	 * list.
	 */
	private ArrayList<File> listEntries( boolean selectDir, boolean showHidden, String filterExt )
	{
		ArrayList<File> entries = new ArrayList<File>();

		File parent = currentDir.getParentFile();

		if( parent != null )
		{
			// Tells toLabels that entry 0 is the parent.
			hasParentEntry = true;
			entries.add( parent );
		}

		if( currentDir.canRead() == true )
		{
			File[] files = currentDir.listFiles();
			// listFiles returns null on an I/O error, which would break the sort.
			if( files == null )
				files = new File[0];
			Arrays.sort( files );

			for( File f : files )
				if( f.isDirectory() && (showHidden || f.isHidden() == false) )
					entries.add( f );

			if( selectDir == false )
			{
				for( File f : files )
					if( f.isFile() && (showHidden || f.isHidden() == false) &&
						(TextUtils.isEmpty( filterExt ) || f.getName().endsWith( filterExt )) )
						entries.add( f );
			}
		}

		return entries;
	}

	private void returnChoice( String choice )
	{
		Intent returnIntent = new Intent();

		// Files are also returned under the "chosenDir" key.
		returnIntent.putExtra( "chosenDir", choice );
		returnIntent.putExtra( "caller", caller );

		setResult( RESULT_OK, returnIntent );
		finish();
	}

	private String[] toLabels( ArrayList<File> entries )
	{
		String[] labels = new String[entries.size()];

		int index = 0;
		for( File f : entries )
		{
			if( index == 0 && hasParentEntry )
				labels[0] = "[..]";
			else if( f.isDirectory() )
				labels[index] = "[" + f.getName() + "]";
			else
				labels[index] = f.getName();

			index++;
		}

		return labels;
	}

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    	// Matches the request code used when a child picker is opened; a cancelled child leaves
    	// this level open.
    	if( requestCode == 23522432 && resultCode == RESULT_OK )
		{
			Bundle bundle = data.getExtras();

			returnChoice( (String) bundle.get( "chosenDir" ) );
		}
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Bundle bundle = getIntent().getExtras();

        // The default when no usable start directory is given.
        currentDir = Environment.getExternalStorageDirectory();

	    if( bundle != null )
	    {
	    	String startDir = bundle.getString( "startDir" );
	        showHidden = bundle.getBoolean( "showHidden", false );
	        // With extras present but no selectDir, directory choice defaults to on; with no
	        // extras at all the field stays false.
	        selectDir = bundle.getBoolean( "selectDir", true );
	        filterExt = bundle.getString( "filterExt", null );
	        caller = bundle.getString( "caller", null );
	        
	    	if( startDir != null )
			{
				File startFile = new File( startDir );

				if( startFile.isDirectory() )
					currentDir = startFile;
				else
				{
					// A path that is not a directory falls back to its parent, e.g.
					// "/sdcard/Music/a.mp3" opens "/sdcard/Music"; otherwise the storage root
					// stays.
					int lastSlash = startDir.lastIndexOf( '/' );

					if( lastSlash != -1 )
					{
						startFile = new File( startDir.substring( 0, lastSlash ) );

						if( startFile.isDirectory() )
							currentDir = startFile;
					}
				}
			}
	    }

        setContentView( R.layout.chooser_list );
        setTitle( currentDir.getAbsolutePath() );

		final Button choose = findViewById( R.id.btnChoose );
		String name = currentDir.getName();

		// The filesystem root has an empty name, so it shows as "/".
		choose.setText( "[" + (name.length() == 0 ? "/" : name)+ "]" );
		choose.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{
				returnChoice( currentDir.getAbsolutePath() );
			}
		} );

		// Must follow setOnClickListener, which makes the button clickable again.
		if( selectDir == false )
			choose.setClickable( false );

	    ListView lv = getListView();
	    lv.setTextFilterEnabled( true );

		final ArrayList<File> entries = listEntries( selectDir, showHidden, filterExt );
		final String[] list = toLabels( entries );
		ListAdapter rowAdapter = new ArrayAdapter<String>( this, R.layout.list_item, list );
		setListAdapter( rowAdapter );

		lv.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				// Works because labels were built from entries in the same order.
				if( entries.get( position ).isFile() )
				{
					returnChoice( entries.get( position ).getAbsolutePath() );
				}
				else if( entries.get( position ).isDirectory() )
				{
			    	String startDir = entries.get( position ).getAbsolutePath();

					Intent newIntent = new Intent( FilePicker.this, FilePicker.class );

					newIntent.putExtra( "startDir", startDir );
					newIntent.putExtra( "showHidden", showHidden );
					newIntent.putExtra( "selectDir", selectDir );
					newIntent.putExtra( "filterExt", filterExt );
					newIntent.putExtra( "caller", caller );

					startActivityForResult( newIntent, 23522432 );
				}
			}
		} );
    }
}

/*
 * Renders one downloadable set: its names, its size, whether it is on the device or online, a flag
 * image fetched with Glide and a "new" marker. init fills all of this from a UnionData and a
 * checked state. Any click on the row or its clickable texts starts a ChangeStatesWorkFlow for
 * that index. The workflow reports back through changeStateResult, which switches the action
 * button between Remove and Download.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvator.countriesbeen.UnionDataHelper.UnionData;

import com.bumptech.glide.Glide;

public class CountryStateChoiceView extends RelativeLayout implements View.OnClickListener, ChangeStatesWorkFlow.ChangeStateDataListener
	{
	static final String         TAG = "PB-CSCView";
	private static String       ANALYTICS_CATEGORY = "Country State Choise";
	private boolean             checkedBox         = false;

	private Context context;
	private TextView            countryNameText;
	private TextView            subUnitNameText;
	private TextView            fileSizeText;
	private TextView            fileLocationText;
	private TextView            newFieldText;
	private ImageView           flagView;
	private UnionData data               = null;
	private ChangeStatesWorkFlow           changeStatesWorkFlow = null;
	private ImageButton         stateActionButton;

	public CountryStateChoiceView(Context context)
		{
		super(context);
		createView(context);
		}

	public CountryStateChoiceView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		createView(context);
		}

	private void createView(Context context)
		{
		this.context = context;
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.state_choice_raw, this);
		this.setOnClickListener(this);
		countryNameText = (TextView) this.findViewById(R.id.country_state_name);
		countryNameText.setOnClickListener(this);
		fileSizeText = (TextView) this.findViewById(R.id.country_filesize);
		fileSizeText.setOnClickListener(this);
		fileLocationText = (TextView) this.findViewById(R.id.country_file_location);
		fileLocationText.setOnClickListener(this);
		subUnitNameText = (TextView) this.findViewById(R.id.country_state_subunit);
		subUnitNameText.setOnClickListener(this);
		newFieldText = (TextView) this.findViewById(R.id.country_state_new);
		flagView = (ImageView) this.findViewById(R.id.country_flag_view);
		stateActionButton = (ImageButton) this.findViewById(R.id.state_action_button);
		stateActionButton.setOnClickListener(this);
		}

	/**
	 * The flag box takes its size from the bundled "un" drawable, which is also the placeholder,
	 * so the remote image is center-cropped into the same box; 108 by 72 is used only if that
	 * drawable cannot be loaded.
	 */
	private boolean loadFlagImage(int unionIndex)
		{
		Resources res   = context.getResources();
		int resourceId = res.getIdentifier("un", "drawable", context.getPackageName());
		Drawable drawable;

		int imageWidth  = 108;
		int imageHeight = 72;
        	
		// Context.getDrawable exists only from Lollipop on; older versions go through Resources
		// instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
			drawable = res.getDrawable(resourceId);
			}
		else
			{
			drawable = context.getDrawable(resourceId);
			}
                
		if (drawable != null)
			{
			imageWidth  = drawable.getIntrinsicWidth();
			imageHeight = drawable.getIntrinsicHeight();
			}

		
		ViewGroup.LayoutParams imageParams = flagView.getLayoutParams();
		imageParams.width  = imageWidth;
		imageParams.height = imageHeight;
		flagView.setLayoutParams(imageParams);
		// The base address can be overridden by a JVM system property; the union index and ".jpg"
		// are appended, so index 7 loads "<base>7.jpg".
		String url = System.getProperty("countriesbeen.flags2.url", "https://flags.example/world/")+unionIndex+".jpg";
		Glide.with(context)
				.load(Uri.parse(url))
				.placeholder(R.drawable.un)
				.dontAnimate()
				.centerCrop()
				.into(flagView);
		// Always returns true; Glide loads the image asynchronously and the call returns before it
		// arrives.
		return true;
		}

	/**
	 * Checked means the set is on the device: the button offers Remove and the location reads
	 * "Device:". Otherwise it offers Download and "Online:". checkedBox keeps the last value.
	 */
	private void setStateAction(boolean checked)
		{
		TextView actionText = (TextView) findViewById(R.id.state_action_text);
		if (checked)
			{
			stateActionButton.setImageResource(R.drawable.ic_check_box_list_row);
			actionText.setText("Remove");
			fileLocationText.setText("Device:");
			}
		else
			{
			stateActionButton.setImageResource(R.drawable.ic_file_download_list_row);
			actionText.setText("Download");
			fileLocationText.setText("Online:");
			}
		checkedBox = checked;
		}

	public void init(UnionData unionData, boolean checked)
		{
		data = unionData;
		countryNameText.setText(unionData.unitName);
		subUnitNameText.setText(unionData.subUnitName);

		// Location is first derived from availability, but setStateAction below writes the same
		// text from checked, so the checked flag decides what is finally shown.
		String location = new String();
		if (unionData.getAvailable())
			{
			location = "Device:";
			}
		else
			{
			location = "Online:";
			}

		fileLocationText.setText(location);
		fileSizeText.setText(unionData.fileSize);
		setStateAction(checked);
		loadFlagImage(unionData.index);
		// The marker becomes INVISIBLE rather than GONE, so the row keeps its layout space either
		// way.
		if (unionData.newData == false)
			{
			newFieldText.setVisibility(INVISIBLE);
			}
		else
			{
			newFieldText.setVisibility(VISIBLE);
			}
		}

	@Override
	public void onClick(View v)
		{
		PlacesBeenApp plb = PlacesBeenApp.getInstance();
		plb.sendEvent(ANALYTICS_CATEGORY, "Start ChangeStatesWorkFlow");
		// Each click creates a fresh workflow, replacing any earlier reference, and passes this
		// view as the listener that receives changeStateResult.
		changeStatesWorkFlow                = new ChangeStatesWorkFlow();
		changeStatesWorkFlow.execute(context, data.index, this);
		}

	/**
	 * A mismatched index (the row now shows another set) is only logged and leaves the row as it
	 * is; otherwise the row updates from onDevice. download is not read.
	 */
	@Override
	public void changeStateResult(int index, boolean onDevice, boolean download)
		{
		if (index != data.index)
			{
			RLLogger.e(TAG, "wrong index: " + index + " " + data.index);
			}
		else
			{
			setStateAction(onDevice);
			}
		// The reference is dropped after either outcome.
		changeStatesWorkFlow = null;
		}
	}

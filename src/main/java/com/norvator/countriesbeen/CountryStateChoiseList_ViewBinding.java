/*
 * Binds and unbinds the activity's toolbar field for ButterKnife, looking the view up in the
 * window's decor view by default. The required lookup fails if the toolbar id is missing. unbind
 * clears the field once and throws on any later call.
 */
package com.norvator.countriesbeen;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CountryStateChoiseList_ViewBinding implements Unbinder
	{
  	private CountryStateChoiseList target;

  	public CountryStateChoiseList_ViewBinding(CountryStateChoiseList target)
		{
  		this(target, target.getWindow().getDecorView());
  		}

	public CountryStateChoiseList_ViewBinding(CountryStateChoiseList target, View source)
		{
		this.target = target;

		target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
		}

	@Override
  	public void unbind()
		{
		CountryStateChoiseList target = this.target;
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.toolbar = null;
		}
	}

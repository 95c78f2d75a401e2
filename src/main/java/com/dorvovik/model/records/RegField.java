/*
 * Describes one field of a registration form, binds it to its EditText or Spinner, and reads and
 * checks what the user entered. The owner must call setFieldView and setInputType first, and
 * setValues for select fields. getValue, isValueValid and getInputType cast fieldView and read
 * mInput and values directly. On a select field, spinner position 0 counts as no choice.
 */
package com.dorvovik.model.records;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import client.info.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegField {
	public String id;
	public String name;
	public boolean visible;
	public boolean mandatory;
	public boolean editable;
	public int type; // FIELD_TEXT or FIELD_SELECT
	public static final int FIELD_TEXT = 0; // value = "text"
	public static final int FIELD_SELECT = 1; // value = "select"
	
	private ArrayList<?> values; // Array of values of dropdown list
	private View fieldView; // View component of field
	public String mInput; // Input type
	
	public RegField(String _id, String _name, boolean _visible, boolean _mandatory, boolean _editable, String _type) {
		id = _id;
		name = _name;
		visible = _visible;
		mandatory = _mandatory;
		editable = _editable;
		
		// A type string other than text or select leaves type at its default 0, which is
		// FIELD_TEXT.
		if (_type.compareTo("text") == 0) {
			type = FIELD_TEXT;
		} else if (_type.compareTo("select") == 0) {
			type = FIELD_SELECT;
		}
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * trimToSize acts on the passed list itself, so a null list throws here.
	 */
	public void setValues(ArrayList<?> _values) {
		values = _values;
		values.trimToSize();
	}
	
	public ArrayList<?> getValues() {
		return values;
	}
	
	/**
	 * Hidden fields return an empty string. For a select field, the spinner position indexes
	 * values directly, so values must line up with the spinner's items. Position 0, or no
	 * selection (a negative position), gives an empty string. XmlEntry items yield their value,
	 * not the alias shown by toString.
	 */
	public String getValue() {
		String toReturn = "";
		if (visible) {
			switch (type) {
			case FIELD_TEXT:
				toReturn = ((EditText) fieldView).getText().toString();
				break;
			case FIELD_SELECT:
				int position = ((Spinner) fieldView).getSelectedItemPosition();
				if (position > 0) {
					Object valueObject = values.get(position);
					if (valueObject instanceof XmlEntry) {
						toReturn = ((XmlEntry) valueObject).value;
					} else {
						toReturn = (String) valueObject;
					}
				}
				break;
			}
		}
		return toReturn;
	}
	
	public void setFieldView(View _fieldView) {
		fieldView = _fieldView;
	}
	
	public View getFieldView() {
		return fieldView;
	}
	
	public boolean isValueValid(Context context) {
		boolean isValid = true;
		
		// Only visible, mandatory, editable fields are checked; all others pass. An empty text
		// puts an error on the view, enables it and moves focus to it.
		if (visible && mandatory && editable) {
			if (type == FIELD_TEXT) {
				String value = ((EditText) fieldView).getText().toString();
				
				if (value.length() == 0) {
					((EditText) fieldView).setError(context.getResources().getString(R.string.Mandatory_field));
					((EditText) fieldView).setEnabled(true);
					((EditText) fieldView).setFocusable(true);
					((EditText) fieldView).setFocusableInTouchMode(true);
		    		((EditText) fieldView).requestFocus();
		    		isValid = false;
				} else if (mInput.compareTo("email") == 0) {
					String emailPattern = "[[a-z][0-9][._%-]]+[@]{1}[[a-z][0-9]-]+[.]{1}[a-z]+([.]{1}[a-z]+)?";
					Pattern pattern = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(value);
					
					if (!matcher.matches()) {
						((EditText) fieldView).setError(context.getResources().getString(R.string.Invalid_email));
						((EditText) fieldView).setEnabled(true);
						((EditText) fieldView).setFocusable(true);
						((EditText) fieldView).setFocusableInTouchMode(true);
			    		((EditText) fieldView).requestFocus();
						isValid = false;
					}
				}
			} else {
				Spinner spinner = (Spinner) fieldView;
				int position = spinner.getSelectedItemPosition();
				
				// The spinner's selected view is cast to TextView to show the error, so its item
				// layout must be a TextView.
				if (position == 0) {
					TextView text = (TextView)spinner.getSelectedView();
	                text.setError(context.getResources().getString(R.string.Mandatory_field));
	                text.setEnabled(true);
					text.setFocusable(true);
					text.setFocusableInTouchMode(true);
					spinner.setEnabled(true);
					spinner.setFocusable(true);
		    		spinner.requestFocus();
		    		text.requestFocus();
		    		isValid = false;
				}
			}
		}
		return isValid;
	}
	
	public void setInputType(String input) {
		mInput = input;
	}
	
	/**
	 * Unknown input names fall back to plain text, and mInput must be set before this call.
	 */
	public int getInputType() {
		int types = InputType.TYPE_CLASS_TEXT;
		
		if (mInput.compareTo("text") == 0) {
			types = InputType.TYPE_CLASS_TEXT;
		} else if (mInput.compareTo("email") == 0) {
			types = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		} else if (mInput.compareTo("number") == 0) {
			types = InputType.TYPE_CLASS_NUMBER;
		} else if (mInput.compareTo("phone") == 0) {
			types = InputType.TYPE_CLASS_PHONE;
		}
		
		return types;
	}
}

/*
 * Runs a screen for building a recording schedule from chosen cameras, weekdays and an hour range,
 * read from the spinners and two pick-list dialogs. The camera and week buttons each open a dialog
 * whose list adapter keeps checkbox states in a static isSelected map; the dialog's OK button
 * turns that map into saveCamera or saveWeek. The Add and Delete buttons then check those two
 * strings and the spinner positions, expand them into per-camera, per-day and per-hour flag
 * arrays, and close the activity. Because OK reads the static map, a dialog must have been opened
 * (building its adapter) before its selection can be confirmed.
 */
package tw.com.synerix.uguard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RecordingSetting extends AppCompatActivity {
	/**
	 * Looked up in onCreate from the "dev_uid" and "camera_channel" intent extras.
	 */
	private DeviceInfo mDevice;

	private TextView txtSelectCamera;
	private TextView txtSelectWeek;
	private Spinner spinFromTime;
	private Spinner spinToTime;
	private Button selectCamera;
	private Button selectWeek;
	private Button btnAdd;
	private Button btnDelete;
	private Button btnCancel;
	private ToggleButton btnMotion;
	
	private List<HashMap<String, Object>> list = null;
	private List<HashMap<String, Object>> listWeek = null;
	private ArrayList<String> listStr = null;
	private ArrayList<String> listStrWeek = null;
	
	/**
	 * Row labels for the camera dialog; row i stands for camera number i+1 in saveCamera.
	 */
	private String[] name = new String[]{"Camear 1", "Camear 2", "Camear 3", "Camear 4"};
	/**
	 * Row labels for the week dialog; index 0 is Sunday, matching the digits stored in saveWeek
	 * and the spName array used on OK.
	 */
	private String[] nWeek = new String[]{"Every Sunday", "Every Monday", "Every Tuesday", "Every Wednesday", 
			                              "Every Thursday", "Every Friday", "Every Saturday"};
	
	
	/**
	 * Confirmed camera numbers 1 to 4 joined with ", ", such as "1, 3"; empty means none chosen,
	 * which blocks both Add and Delete.
	 */
	private String saveCamera = "";
	// Selected day indices as digits, 0 = Sunday
	private String saveWeek = "";
	
	/**
	 * Kept as fields so each dialog's Cancel button can refresh the list after clearing the
	 * checkboxes.
	 */
	private SelectCamearAdapter adapter = null;
	private SelectWeekAdapter weekAdapter = null;
	private IntentFilter filter;
	private ResultStateReceiver resultStateReceiver;
	private P2PTunnel mCamera;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		try {
	        super.onCreate(savedInstanceState);
			this.setTitle(getText(R.string.dialog_Recording_schedule_Setting));
			setContentView(R.layout.recording_setting);

			// The only action listened for is this class's full name; the receiver registered here
			// is unregistered in onDestroy, so the two calls must stay paired.
			filter = new IntentFilter();
			filter.addAction(RecordingSetting.class.getName());
			
	        resultStateReceiver = new ResultStateReceiver();
	        registerReceiver(resultStateReceiver, filter);
			
			Bundle bundle = getIntent().getExtras();
			mDevice = DatabaseManager.Get(bundle.getString("dev_uid"), bundle.getInt("camera_channel"));
			
	        spinFromTime = (Spinner)findViewById(R.id.SpinFromTime);
	        spinToTime = (Spinner)findViewById(R.id.SpinEndTime);
	        selectCamera = (Button)findViewById(R.id.btnSelectCamera);
	        selectCamera.setOnClickListener(selectCameraClickListener);
	        selectWeek = (Button)findViewById(R.id.btnSelectWeek);
	        selectWeek.setOnClickListener(selectWeekClickListener);
	        txtSelectCamera = (TextView)findViewById(R.id.txtSelectCamera);
	        txtSelectWeek = (TextView)findViewById(R.id.txtSelectWeek);
	        btnAdd = (Button)findViewById(R.id.btnAdd);
	        btnAdd.setOnClickListener(btnAddOnClickListener);
	        btnDelete = (Button)findViewById(R.id.btnDelete);
	        btnDelete.setOnClickListener(btnDeleteOnClickListener);
	        btnCancel = (Button)findViewById(R.id.btnCancel);
	        btnCancel.setOnClickListener(btnCancelOnClickListener);

			// getLocaleLanguage gives "language-COUNTRY"; for these five locales the three action
			// buttons drop to text size 11.
			if(getLocaleLanguage().equals("de-DE") || getLocaleLanguage().equals("es-ES") || getLocaleLanguage().equals("fr-FR") || getLocaleLanguage().equals("it-IT") || getLocaleLanguage().equals("ja-JP")) {
				btnAdd.setTextSize(11);
				btnDelete.setTextSize(11);
				btnCancel.setTextSize(11);
			}

	        btnMotion = (ToggleButton) findViewById(R.id.btnMotion);
	        // Both spinners are filled from array resources and start at their first entry; their
	        // positions, not their texts, are what Add and Delete read.
	        ArrayAdapter<CharSequence> fromTime = ArrayAdapter.createFromResource(this , R.array.start_time , android.R.layout.simple_spinner_item);  
			fromTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinFromTime.setAdapter(fromTime);  
			spinFromTime.setSelection(0);  
			spinFromTime.setEnabled(true);

	        ArrayAdapter<CharSequence> toTime = ArrayAdapter.createFromResource(this , R.array.to_time , android.R.layout.simple_spinner_item);  
			toTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinToTime.setAdapter(toTime);  
			spinToTime.setSelection(0);  
			spinToTime.setEnabled(true);
			
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Exception e) {
			
		}
    }

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(resultStateReceiver);
	}

	private class ResultStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	
    
	private OnClickListener selectCameraClickListener = new OnClickListener(){
		@Override
		public void onClick(View arg0) {
			try {
				final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(RecordingSetting.this, R.style.HoloAlertDialog)).create();
				
				dlg.setTitle(getText(R.string.dialog_Camera));
				dlg.setIcon(android.R.drawable.ic_menu_more);

				LayoutInflater mInflater = dlg.getLayoutInflater();
				View field = mInflater.inflate(R.layout.select_camera, null);
				dlg.setView(field);
				ListView lst = (ListView)field.findViewById(R.id.lstSelectCam);
				Button btnOk = (Button)field.findViewById(R.id.btnSelectCamOk);
				Button btnCel = (Button)field.findViewById(R.id.btnSelectCamCancel);
				list = new ArrayList<HashMap<String, Object>>();
				
				// Each pass builds a new adapter, and its constructor calls init, which replaces
				// the static isSelected map; after the last pass the map holds one false entry per
				// camera. So every opening starts with all boxes unchecked, whatever saveCamera
				// holds.
				for(int i=0;i<name.length;i++){
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("textName", name[i]);
					map.put("checkBoxCam", false);
					list.add(map);
					
					adapter = new SelectCamearAdapter(RecordingSetting.this, list, new String[] { "textName", "checkBoxCam" }, new int[] {R.id.cameraName, R.id.checkBoxCam });
					lst.setAdapter(adapter);
					listStr = new ArrayList<String>();
					lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
							try {
								// getView stores a ViewHolder in each row's tag; the click toggles
								// that row's checkbox and records the new state in the static map
								// under the row position, which OK reads later.
								ViewHolder holder = (ViewHolder) v.getTag();
								holder.cb.toggle();
								SelectCamearAdapter.isSelected.put(position, holder.cb.isChecked());
								if (holder.cb.isChecked()) {
									listStr.add(name[position]);
								} else {
									listStr.remove(name[position]);
								}
							} catch (Exception e) {

							}
						}
					});
				}
				
				btnOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							String digits = "";
							String text = "";
							// Turns checked rows into camera numbers: rows 0 and 2 checked give
							// digits "13".
							for (int is = 0; is < SelectCamearAdapter.isSelected.size(); is++) {
				                if (SelectCamearAdapter.isSelected.get(is)) {
				                	digits += (is+1);
				                }
				            }
							// Joins the digits with ", " and puts no separator after the last one,
							// so "13" becomes "1, 3".
							for(int i=0; i<digits.length();i++){
								if (i == digits.length()-1) {
									text += digits.substring(i, i+1);
								} else {
									text += digits.substring(i, i+1) + ", ";
								}
				        		
				        	}
							txtSelectCamera.setText(text);
							// Keeps the separated form; Add and Delete strip the commas and spaces
							// before reading the digits back.
							saveCamera = text;
							dlg.dismiss();
						} catch (Exception e) {
							
						}
					}
				});

				btnCel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							// Unchecks every row and drops its name, but leaves saveCamera alone,
							// so the last confirmed selection still stands after Cancel.
							for (int is = 0; is < list.size(); is++) {
								if (SelectCamearAdapter.isSelected.get(is)) {
									SelectCamearAdapter.isSelected.put(is, false);
									listStr.remove(name[is]);
								}
							}
							adapter.notifyDataSetChanged();
							dlg.dismiss();
						} catch (Exception e) {
							
						}
					}
				});
				dlg.show();
			} catch (Exception e) {
				
			}
		}
	};
	
	private OnClickListener selectWeekClickListener = new OnClickListener(){
		@Override
		public void onClick(View arg0) {
			try {
				final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(RecordingSetting.this, R.style.HoloAlertDialog)).create();
				
				dlg.setTitle(getText(R.string.txtRepeat));
				dlg.setIcon(android.R.drawable.ic_menu_more);

				LayoutInflater mInflater = dlg.getLayoutInflater();
				View field = mInflater.inflate(R.layout.select_camera, null);
				dlg.setView(field);
				ListView lst = (ListView)field.findViewById(R.id.lstSelectCam);
				Button btnOk = (Button)field.findViewById(R.id.btnSelectCamOk);
				Button btnCel = (Button)field.findViewById(R.id.btnSelectCamCancel);
				// Works the same way as the camera dialog but over the seven weekdays, reusing the
				// camera layout and its view ids.
				listWeek = new ArrayList<HashMap<String, Object>>();
				
				for(int i=0;i<nWeek.length;i++){
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("textName", nWeek[i]);
					map.put("checkBoxCam", false);
					listWeek.add(map);
					
					// Rebuilt on each pass for the same reason as the camera adapter; the week map
					// ends with seven false entries.
					weekAdapter = new SelectWeekAdapter(RecordingSetting.this, listWeek, new String[] { "textName", "checkBoxCam" }, new int[] {R.id.cameraName, R.id.checkBoxCam });
					lst.setAdapter(weekAdapter);
					listStrWeek = new ArrayList<String>();
					lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
							ViewHolder holder = (ViewHolder) v.getTag();
							holder.cb.toggle();
							SelectWeekAdapter.isSelected.put(position, holder.cb.isChecked());
							if (holder.cb.isChecked()) {
								listStrWeek.add(nWeek[position]);
							} else {
								listStrWeek.remove(nWeek[position]);
							}
						}
					});
				}
				
				btnOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							String digits = "";
							String text = "";
							for (int is = 0; is < SelectWeekAdapter.isSelected.size(); is++) {
				                if (SelectWeekAdapter.isSelected.get(is)) {
				                	// Indices 0 to 6 are one character each, so the digit string
				                	// can be split one character per day.
				                	digits += is;
				                }
				            }
							// Indexed by each of the digits, so the order must match nWeek.
							// "035" is shown as "Sun, Wed, Fri".
							String[] spName = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
							for(int i=0; i<digits.length();i++){
								if (i == digits.length()-1) {
									text += spName[Integer.valueOf(digits.substring(i, i+1)).intValue()];
								} else {
									text += spName[Integer.valueOf(digits.substring(i, i+1)).intValue()] + ", ";
								}
				        	}
							txtSelectWeek.setText(text);
							// Unlike saveCamera, this stores the bare digits, such as "035", and
							// the readable day names go only to the label.
							saveWeek = digits;
							dlg.dismiss();
						} catch (Exception e) {
							
						}
					}
				});

				btnCel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							// Clears the checked days without touching saveWeek, so the previously
							// confirmed days are kept.
							for (int is = 0; is < listWeek.size(); is++) {
								if (SelectWeekAdapter.isSelected.get(is)) {
									SelectWeekAdapter.isSelected.put(is, false);
									listStrWeek.remove(nWeek[is]);
								}
							}
							weekAdapter.notifyDataSetChanged();
							dlg.dismiss();
						} catch (Exception e) {
							
						}
					}
				});
				dlg.show();
			} catch (Exception e) {
				
			}
		}
	};
	
	private OnClickListener btnAddOnClickListener = new OnClickListener(){
		public void onClick(View v) {
			try {
				int[] sCamear = new int[4];
				int[] sWeek = new int[7];
				int[] sTime = new int[24];

				// Positions in the start and end spinners; the checks below compare the end
				// position against the start position plus one.
				int nFromTime = spinFromTime.getSelectedItemPosition();
				int nToTime = spinToTime.getSelectedItemPosition();
				btnMotion.isChecked();
				String strCam = saveCamera;
				String strWeek = saveWeek;
				// Checks run in order: cameras, then days, then time. An end position equal to
				// start+1 is rejected as the same time, and a lower one as earlier. So with start
				// 3, end 4 fails and end 5 passes.
				if ( strCam.length() == 0) {
					Toast.makeText( RecordingSetting.this , getText(R.string.tips_no_select_camera) , Toast.LENGTH_SHORT ).show();
				} else if ( strWeek.length() == 0 ) {
					Toast.makeText( RecordingSetting.this , getText(R.string.tips_no_select_week) , Toast.LENGTH_SHORT ).show();
				} else if ( nFromTime + 1 == nToTime ) {
					Toast.makeText( RecordingSetting.this , getText(R.string.tips_error_starttime_endtime_same) , Toast.LENGTH_SHORT ).show();
				} else if ( nFromTime + 1 > nToTime ) {
					Toast.makeText( RecordingSetting.this , getText(R.string.tips_error_starttime_endtime_earlier) , Toast.LENGTH_SHORT ).show();
				}else{
					
					// Marks every hour index from the start position through the end position
					// inclusive; start 3 and end 6 set sTime[3] to sTime[6].
					for (int j = 0; j < 24; j++) {
						if  ( j >= nFromTime  &&  (j < nToTime + 1) ){
							sTime[j] = 1;
						}
					}
					
					if (strCam.length() > 0) {
						// Removes the separators and then reads each digit as a camera number: "1,
						// 3" becomes "13", setting sCamear[0] and sCamear[2].
						strCam = strCam.replaceAll(",", "");
						strCam = strCam.replaceAll("\\s","");
						for (int k = 0; k < strCam.length(); k++){
			        		for(int m = 0; m < 4; m++) {
			        			int nCam = Integer.valueOf(strCam.substring(k, k+1)).intValue();
			        			if ((nCam - 1) == m)
			        				sCamear[m] = 1;
			        		}
			        	}
					}
					
					if (strWeek.length() > 0) {
						// Each digit is a day index: "035" sets sWeek[0], sWeek[3] and sWeek[5].
						for (int k = 0; k < strWeek.length(); k++){
			        		for(int m = 0; m < 7; m++) {
			        			int nWeek = Integer.valueOf(strWeek.substring(k, k+1)).intValue();
			        			if (nWeek == m)
			        				sWeek[m] = 1;
			        		}
			        	}
					}
					
					if (mCamera != null) {
						saveCamera = "";
						saveWeek = "";
					}

					RecordingSetting.this.finish();
				}
			} catch (Exception e) {
				
			}
		}
	};
	
	/**
	 * Repeats Add's validation and flag building step for step, including the same toasts and the
	 * same closing of the activity.
	 */
	private OnClickListener btnDeleteOnClickListener = new OnClickListener(){
		public void onClick(View v) {
			try {
				int[] sCamear = new int[4];
				int[] sWeek = new int[7];
				int[] sTime = new int[24];

				int nFromTime = spinFromTime.getSelectedItemPosition();
				int nToTime = spinToTime.getSelectedItemPosition();
				String strCam = saveCamera;
				String strWeek = saveWeek;
				if ( strCam.length() == 0) {
					Toast.makeText( RecordingSetting.this , getText(R.string.tips_no_select_camera) , Toast.LENGTH_SHORT ).show();
				} else if ( strWeek.length() == 0 ) {
					Toast.makeText( RecordingSetting.this , getText(R.string.tips_no_select_week) , Toast.LENGTH_SHORT ).show();
				} else if ( nFromTime + 1 == nToTime ) {
					Toast.makeText( RecordingSetting.this , getText(R.string.tips_error_starttime_endtime_same) , Toast.LENGTH_SHORT ).show();
				} else if ( nFromTime + 1 > nToTime ) {
					Toast.makeText( RecordingSetting.this , getText(R.string.tips_error_starttime_endtime_earlier) , Toast.LENGTH_SHORT ).show();
				}else{
					
					for (int j = 0; j < 24; j++) {
						if  ( j >= nFromTime  &&  (j < nToTime + 1) ){
							sTime[j] = 1;
						}
					}
					
					if (strCam.length() > 0) {
						strCam = strCam.replaceAll(",", "");
						strCam = strCam.replaceAll("\\s","");
						for (int k = 0; k < strCam.length(); k++){
			        		for(int m = 0; m < 4; m++) {
			        			int nCam = Integer.valueOf(strCam.substring(k, k+1)).intValue();
			        			if ((nCam - 1) == m)
			        				sCamear[m] = 1;
			        		}
			        	}
					}
					
					if (strWeek.length() > 0) {
						for (int k = 0; k < strWeek.length(); k++){
			        		for(int m = 0; m < 7; m++) {
			        			int nWeek = Integer.valueOf(strWeek.substring(k, k+1)).intValue();
			        			if (nWeek == m)
			        				sWeek[m] = 1;
			        		}
			        	}
					}
					
					if (mCamera != null) {
						saveCamera = "";
						saveWeek = "";
					}

					RecordingSetting.this.finish();
				}
				
			} catch (Exception e) {
				
			}
		}
	};
	
	/**
	 * Closes the screen without checking or reading any selection.
	 */
	private OnClickListener btnCancelOnClickListener = new OnClickListener(){
        public void onClick(View v) {
			RecordingSetting.this.finish();
		}
	};
	
    /**
     * Builds a tag such as "de-DE" from the default locale's language and country codes; onCreate
     * compares it against fixed strings.
     */
    public String getLocaleLanguage() {
        Locale locale = Locale.getDefault();
        return String.format("%s-%s", locale.getLanguage(), locale.getCountry());
    }
	
	/**
	 * Adapter for the camera list. Its checkbox states live in a static map that is shared by all
	 * instances and read by name from the activity's listeners.
	 */
	public static class SelectCamearAdapter extends BaseAdapter {
		private Context context = null;
		private List<HashMap<String, Object>> list;
		private LayoutInflater mInflater = null;
		private String[] keyString = null;
		private String itemString = null;
		private int[] idValue = null;
		/**
		 * Keyed by row position; replaced wholesale by every init call, so the most recently built
		 * adapter defines it.
		 */
		public static HashMap<Integer, Boolean> isSelected;

		public SelectCamearAdapter(Context context, List<HashMap<String, Object>> data,
				String[] key, int[] id) {
			try {
				this.context = context;
				this.list = data;
				// Copies the key and id arrays into new arrays of the same length; only
				// keyString[0] is used, as the map key of the row label.
				this.keyString = new String[key.length];
				this.idValue = new int[id.length];
				
				System.arraycopy(key, 0, keyString, 0, key.length);
				System.arraycopy(id, 0, idValue, 0, id.length);
				mInflater = LayoutInflater.from(context);
			
				init();
			} catch (Exception e) {
				
			}
		}
		

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// A new holder is made on every call, even for a reused view, and set as the tag
				// so onItemClick can reach the checkbox of the row that was clicked.
				ViewHolder holder = new ViewHolder();
				
				if(convertView == null)
					convertView = mInflater.inflate(R.layout.camera_list, null);
				holder.tv = (TextView) convertView.findViewById(R.id.cameraName);
				holder.cb = (CheckBox) convertView.findViewById(R.id.checkBoxCam);
				convertView.setTag(holder);
				
				HashMap<String, Object> map = list.get(position);
				if (map != null) {
					// Reads the label with the first key ("textName" as passed by the activity); a
					// null map leaves the previous text on a reused view.
					itemString = (String) map.get(keyString[0]);
					holder.tv.setText(itemString);
				}
				// The checkbox shows the state stored in the static map, which keeps rows
				// consistent when the list recycles views while scrolling.
				holder.cb.setChecked(isSelected.get(position));
	
			} catch (Exception e) {
				
			}
			return convertView;
		}

		/**
		 * Resets the shared map to one false entry per row of the current list; the constructor
		 * calls it, so building an adapter clears every earlier selection.
		 */
		public void init() {
			try {
				isSelected = new HashMap<Integer, Boolean>();
				for (int i = 0; i < list.size(); i++) {
					isSelected.put(i, false);
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Same as the camera adapter, but it has its own static map, so choosing weekdays never
	 * changes the camera checkboxes and the reverse.
	 */
	public static class SelectWeekAdapter extends BaseAdapter {
		private Context context = null;
		private List<HashMap<String, Object>> list;
		private LayoutInflater mInflater = null;
		private String[] keyString = null;
		private String itemString = null;
		private int[] idValue = null;
		public static HashMap<Integer, Boolean> isSelected;

		public SelectWeekAdapter(Context context, List<HashMap<String, Object>> data,
				String[] key, int[] id) {
			try {
				this.context = context;
				this.list = data;
				this.keyString = new String[key.length];
				this.idValue = new int[id.length];
				
				System.arraycopy(key, 0, keyString, 0, key.length);
				System.arraycopy(id, 0, idValue, 0, id.length);
				mInflater = LayoutInflater.from(context);
			
				init();
			} catch (Exception e) {
				
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder = new ViewHolder();
				
				if(convertView == null)
					convertView = mInflater.inflate(R.layout.camera_list, null);
				holder.tv = (TextView) convertView.findViewById(R.id.cameraName);
				holder.cb = (CheckBox) convertView.findViewById(R.id.checkBoxCam);
				convertView.setTag(holder);
				
				HashMap<String, Object> map = list.get(position);
				if (map != null) {
					itemString = (String) map.get(keyString[0]);
					holder.tv.setText(itemString);
				}
				// Relies on init having created an entry for this position, which the constructor
				// guarantees for each row present at construction.
				holder.cb.setChecked(isSelected.get(position));
	
			} catch (Exception e) {
				
			}
			return convertView;
		}

		/**
		 * Called from the constructor; replaces the week map with one false entry per weekday row.
		 */
		public void init() {
			try {
				isSelected = new HashMap<Integer, Boolean>();
				for (int i = 0; i < list.size(); i++) {
					isSelected.put(i, false);
				}
			} catch (Exception e) {
				
			}
		}
	}
	
}

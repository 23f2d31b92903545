/*
 * A settings-screen preference that lets the user pick a whole number from 0 to maximum with a
 * seek bar and shows a difficulty label (hard, medium or easy) for the chosen value.
 * onGetDefaultValue clamps and snaps the XML default, and onSetInitialValue loads either the
 * stored value or that default into oldValue. onCreateView builds the title, label and seek bar
 * from oldValue. While dragging, onProgressChanged snaps each position to a multiple of interval.
 * On release, onStopTrackingTouch refreshes the label, writes the value under the preference key
 * and calls notifyChanged.
 */
package com.zaltadex.smallbrother.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class GravityPref extends Preference implements SeekBar.OnSeekBarChangeListener {
       
        /**
         * Both limits are static, so changing them affects every instance: maximum is the seek
         * bar's top value and interval is the step that positions snap to.
         */
        public static int maximum = 100;
        public static int interval = 5;
       
        /**
         * The current value is shared by all callbacks and starts at 50 until onSetInitialValue
         * replaces it; the seek bar position, the label and the stored int are all read from it.
         */
        private float oldValue = 50;
        SeekBar sb;
        private TextView mPreview;
        Context cont;
       
        /**
         * Final fields must be assigned in every constructor, which is why all three read the same
         * three label strings from resources.
         */
        final String hard;
        final String medium;
        final String easy;
       
        public GravityPref(Context context) {
                super(context, null);
                cont=context;
                hard = cont.getResources().getString(R.string.hard);
                medium = cont.getResources().getString(R.string.medium);
                easy = cont.getResources().getString(R.string.easy);

        }
        public GravityPref(Context context, AttributeSet attrs) {
                super(context, attrs);
                cont=context;
                hard = cont.getResources().getString(R.string.hard);
                medium = cont.getResources().getString(R.string.medium);
                easy = cont.getResources().getString(R.string.easy);

        }
        public GravityPref(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
                cont=context;
                hard = cont.getResources().getString(R.string.hard);
                medium = cont.getResources().getString(R.string.medium);
                easy = cont.getResources().getString(R.string.easy);

        }
       
        @Override
        protected View onCreateView(ViewGroup parent){
               
            // Layout parameters for the title, the seek bar and the preview
                LinearLayout.LayoutParams LLParams1 = new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                LLParams1.gravity = Gravity.LEFT;
                LLParams1.weight = 1.0f;

                LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                LLParams2.gravity = Gravity.CENTER;

                LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                LLParams3.gravity = Gravity.RIGHT;
               
                LinearLayout LLVertical = new LinearLayout(getContext());
               
                // setPadding takes pixel values, so this spacing does not scale with screen
                // density.
                LLVertical.setPadding(15, 5, 10, 5);
                LLVertical.setOrientation(LinearLayout.VERTICAL);

                // Title of the preference
                TextView mTitleView = new TextView(getContext());
                mTitleView.setText(getTitle());
                mTitleView.setTextSize(18);
                mTitleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                mTitleView.setGravity(Gravity.LEFT);
                mTitleView.setLayoutParams(LLParams1);
               
                // The bar starts at oldValue cast to int; for 50 that is the midpoint of 0..100.
                SeekBar sb = new SeekBar(getContext());
                sb.setMax(maximum);
                sb.setProgress((int)oldValue);
                sb.setLayoutParams(LLParams2);
                sb.setOnSeekBarChangeListener(this);
               
                mPreview = new TextView(getContext());
                mPreview.setTextSize(12);
                mPreview.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);               
                mPreview.setLayoutParams(LLParams3);
                mPreview.setPadding(2, 5, 0, 0);
                
               
                // The label for the starting position: 50 shows medium and 20 shows easy.
                if(sb.getProgress() > 70){
                	mPreview.setText(hard);
				}else if(sb.getProgress() > 33) {
					mPreview.setText(medium);
				}else {
					mPreview.setText(easy);
				}            
       
                LLVertical.addView(mTitleView);
                // The preview is added before the seek bar, so it sits between the title and the
                // bar.
                LLVertical.addView(mPreview); 
                LLVertical.addView(sb);
                LLVertical.setId(android.R.id.widget_frame);


                return LLVertical;
        }
       
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
                // Rounds to the nearest step: progress 37 gives 37/5 = 7.4, rounded to 7, times 5
                // = 35.
                int newValue = Math.round((float) progress / interval) * interval;
                // Setting the bar to 35 calls this method again, and 35 snaps to 35, so the value
                // settles after one extra pass.
                seekBar.setProgress(newValue);
                oldValue = newValue;
               
                
        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {
               
    
                // Same thresholds as in onCreateView. Since values are multiples of 5, 75 and up
                // show hard, 35 to 70 show medium, and 30 and below show easy.
                if(oldValue > 70){
                	mPreview.setText(hard);
				}else if(oldValue > 33) {
					mPreview.setText(medium);
				}else {
					mPreview.setText(easy);
				}
        
                // oldValue only ever holds whole numbers here, so rounding just turns the float
                // into the int that gets stored.
                updatePreference(Math.round(oldValue));
                notifyChanged();
        }

        @Override
        protected Object onGetDefaultValue(TypedArray ta, int index) {
                // If the XML gives no default, 50 is used before clamping and snapping.
                int dValue = ta.getInt(index, 50);
               
                return validateValue(dValue);
        }

        @Override
        protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
                // When restoring, the stored int is read with 50 as the fallback; otherwise the
                // default is stored at once, so later reads find it.
                int temp = restoreValue ? getPersistedInt(50) : (Integer) defaultValue;               
                if (!restoreValue)
                        persistInt(temp);
                oldValue = temp;
        }

        private int validateValue(int value) {
                // Examples: 120 becomes 100, -3 becomes 0, 42 becomes 40 (8.4 rounds to 8) and 43
                // becomes 45 (8.6 rounds to 9).
                if (value > maximum)
                        value = maximum;
                else if (value < 0)
                        value = 0;
                else if (value % interval != 0)
                        value = Math.round((float) value / interval) * interval;
                return value;
        }
       
        private void updatePreference(int newValue) {
                SharedPreferences.Editor editor = getEditor();
                editor.putInt(getKey(), newValue);
                // commit writes synchronously, so the value is already stored when notifyChanged
                // runs.
                editor.commit();
        }

       
}

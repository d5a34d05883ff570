/*
 * Wraps the platform NumberPicker together with a unit label inflated from cycle_number_picker.
 * All three constructors run init, which finds both views, keeps the picker's text field from
 * taking focus and forwards each value change to the optional listener. setPickerData is the usual
 * entry point: it sets the range and the label, then recolors the selection divider through
 * reflection on the picker's private field.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sellelor.uc.R;

import java.lang.reflect.Field;

/**
 * 自定义数字选择器类
 */
public class CycleNumberPicker extends FrameLayout{
    
	/** 数字选择器 */
    private android.widget.NumberPicker numberPicker;
    
    private Context context;
    
    private TextView unitText;
    
    private OnCycleNumberChangeListener onCycleNumberChangeListener;
    
	public void setOnCycleNumberChangeListener(OnCycleNumberChangeListener onCycleNumberChangeListener) {
		this.onCycleNumberChangeListener = onCycleNumberChangeListener;
	}

	public interface OnCycleNumberChangeListener{
    	/**
    	 * Receives the picker and the old and new values exactly as the platform listener reports
    	 * them.
    	 */
    	void OnCycleNumberChange(android.widget.NumberPicker picker, int oldVal, int newVal);
    }

	public CycleNumberPicker(Context context) {
        super(context);
        this.context = context;
        init();
    }
    public CycleNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
    public CycleNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }
    
    private void init() {
        LayoutInflater.from(context).inflate(R.layout.cycle_number_picker, this, true);
        
        unitText = (TextView)findViewById(R.id.picker_defualt_text);
        numberPicker = (android.widget.NumberPicker)findViewById(R.id.number_picker);
        // FOCUS_BLOCK_DESCENDANTS keeps the picker's inner edit field from getting focus, so the
        // value cannot be typed and tapping it does not raise the soft keyboard.
        numberPicker.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal)
            {
               // The listener is optional; changes made before one is set are dropped.
               if(onCycleNumberChangeListener != null){
            	   onCycleNumberChangeListener.OnCycleNumberChange(picker, oldVal, newVal);
               }
            }
        });
    }
    
    /**
     * 更改选择器分割线的颜色
     */
    private void setNumberPickerDividerColor() {
    	 android.widget.NumberPicker picker=numberPicker;
	        // Scans the declared fields by name because mSelectionDivider is private; if no field
	        // has that name, the loop ends and the divider keeps its theme color.
	        Field[] pickerFields = android.widget.NumberPicker.class.getDeclaredFields();
	        for (Field pf : pickerFields) {
	            if (pf.getName().equals("mSelectionDivider")) {
	                pf.setAccessible(true);
	                try {
	                    ColorDrawable colorDrawable = new ColorDrawable(this.getResources().getColor(R.color.base_divider_bg_grey));
	                    // Each failure is only logged, so a missing color resource or refused
	                    // access leaves the divider unchanged without interrupting setup.
	                    pf.set(picker, colorDrawable);
	                } catch (IllegalArgumentException e) {
	                    e.printStackTrace();
	                } catch (Resources.NotFoundException e) {
	                    e.printStackTrace();
	                } catch (IllegalAccessException e) {
	                    e.printStackTrace();
	                }
	                break;
	            }
	        }
	}
    
    /**
     * 设置数字选择器
     * @param minValue  最小值
     * @param maxValue  最大值
     * @param unit      显示的文字
     */
    public void setPickerData(int minValue, int maxValue, String unit)  {
        setMaxValue(maxValue);
        setMinValue(minValue);
        setUnitText(unit);
        // Recoloring happens on every setPickerData call, and each call sets a new drawable in
        // place of the one before.
        setNumberPickerDividerColor();
    }
    
    public void setValue(int value) {
		numberPicker.setValue(value);
	}

	public void setMaxValue(int maxValue){
    	numberPicker.setMaxValue(maxValue);
    }
    
    public void setMinValue(int minValue){
    	numberPicker.setMinValue(minValue);
    }
    
    public void setUnitText(String unit){
    	// A null unit clears the label instead of passing null to setText.
    	unitText.setText(unit==null?"":unit);
    }
    
}

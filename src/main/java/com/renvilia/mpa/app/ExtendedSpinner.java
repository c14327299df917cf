package com.renvilia.mpa.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Spinner with a side table that maps item keys to extra data. Hashtable rejects null keys and
 * null values.
 */
public class ExtendedSpinner extends Spinner {
	Hashtable<Object,Object> itemMappedData = null;
	
    public ExtendedSpinner(Context context) {
        super(context);
        itemMappedData = new Hashtable<Object,Object>();
    }

    public ExtendedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemMappedData = new Hashtable<Object,Object>();
    }

    public ExtendedSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        itemMappedData = new Hashtable<Object,Object>();
    }
    
    /**
     * A later call with an equal key replaces the earlier value.
     */
    public void mapItemData(Object key,Object value){
    	itemMappedData.put(key, value);
    }
    
    public Object getMetaItemData(Object key){
    	return itemMappedData.get(key);
    }
    
    /**
     * Returns the key which is mapped to the provided data.
     * @param data This is the data whose key is to be found out.
     * @return item key if data is found, else null.
     */
    public Object getMetaItemKey(Object data){
    	// A linear scan over all entries. If several keys hold equal data, which key is returned
    	// depends on the Hashtable's enumeration order.
    	Object currKey;
    	Object currObj;
    	Enumeration<Object> enumKeys;
    	enumKeys = itemMappedData.keys();
		while(enumKeys.hasMoreElements()){
			currKey = enumKeys.nextElement();
			currObj = itemMappedData.get(currKey);
			if(currObj.equals(data)){
				return currKey;
			}
		}
    	return null;
    }
    
    public void removeAllMetaData() {
    	itemMappedData.clear();
    }
}

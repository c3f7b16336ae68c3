/*
 * Stands in for Android-PickerView's wheel view (com.contrarywind), which no registry serves: an
 * option that gives the text its wheel shows.
 */
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}

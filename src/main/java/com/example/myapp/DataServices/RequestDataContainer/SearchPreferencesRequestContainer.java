package com.example.myapp.DataServices.RequestDataContainer;

import java.io.Serializable;
import java.util.Objects;

import app.search.SearchPreferences;

/**
 * Holds the paging values (limit, offset), a button-press flag and a SearchPreferences object for
 * a search request, with no logic beyond plain accessors. equals and hashCode both use these four
 * fields, and searchConfig is compared through SearchPreferences' own equals. Java serialization
 * of an instance also needs SearchPreferences to be Serializable.
 */
public class SearchPreferencesRequestContainer implements Serializable {
  private boolean byButtonPress;
  private int     limit;
  private int     offset;
  private SearchPreferences searchConfig;
  
  @Override
  public boolean equals(final Object o) {
    if(this == o) {
      return true;
    } //if
    if((o == null) || (this.getClass() != o.getClass())) {
      return false;
    } //if
    final SearchPreferencesRequestContainer that = (SearchPreferencesRequestContainer) o;
    // The result is false if any primitive field or the searchConfig differs, so it is true only
    // when all four match; two null searchConfig values count as equal.
    return this.limit != that.limit ||
           this.offset != that.offset ||
           this.byButtonPress != that.byButtonPress ||
           ! Objects.equals(this.searchConfig, that.searchConfig) ? false : true;
  } //equals
  
  public boolean getByButtonPress() {
    return this.byButtonPress;
  } //getByButtonPress
  
  public int getLimit() {
    return this.limit;
  } //getLimit
  
  public int getOffset() {
    return this.offset;
  } //getOffset
  
  public SearchPreferences getSearchConfig() {
    return this.searchConfig;
  } //getSearchConfig
  
  @Override
  public int hashCode() {
    return Objects.hash(
      this.limit,
      this.offset,
      this.byButtonPress,
      this.searchConfig
    );
  } //hashCode
  
  public void setByButtonPress(final boolean byButtonPress) {
    this.byButtonPress = byButtonPress;
  } //setByButtonPress
  
  public void setLimit(final int limit) {
    this.limit = limit;
  } //setLimit
  
  public void setOffset(final int offset) {
    this.offset = offset;
  } //setOffset
  
  public void setSearchConfig(final SearchPreferences searchConfig) {
    this.searchConfig = searchConfig;
  } //setSearchConfig
} //SearchPreferencesRequestContainer

/*
 * Packages one image from a content Uri for upload, reading its bytes and pixel size through Utils
 * and holding the bytes as a Base64 string beside its MIME type and two flags. The constructor
 * does all the loading, and the setters carry the JSON names ("src", "type", "width", "height",
 * "hidden", "avatar") that Jackson links to the matching getters. equals and hashCode cover all
 * six fields, including the full encoded data.
 */
package com.example.myapp.DataServices.RequestDataContainer;

import android.net.Uri;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import app.util.Logger2;
import app.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaUploadItem implements Serializable {
  private boolean _isAvatar;
  private boolean _isHidden;
  private String  _mediaEncodedDataString;
  private int     _mediaHeight;
  private String  _mediaMimeType;
  private int     _mediaWidth;
  
  /**
   * If the Uri yields null or zero bytes, the object is left with its defaults (null data and MIME
   * type, 0 width and height, both flags false), so callers should check getMediaEncodedDataString
   * for null before uploading.
   */
  public MediaUploadItem(final Uri uri, final String mediaMimeType, final boolean isHidden, final boolean isAvatar) {
    final byte[] imageBytes = Utils.readUriBytes(uri);
    
    if((imageBytes != null) && (imageBytes.length > 0)) {
      this._mediaMimeType = mediaMimeType;
      
      // The array is read as width at index 0 and height at index 1, so it must hold at least two
      // entries.
      final int[] imageDimension = Utils.readImageSize(uri);
      this._mediaWidth               = imageDimension[0];
      this._mediaHeight              = imageDimension[1];
      // Base64.DEFAULT inserts line breaks in the output, and the string grows to about four
      // characters for every three input bytes, so a 3000-byte image becomes roughly 4000
      // characters plus those breaks.
      this._mediaEncodedDataString   = Base64.encodeToString(imageBytes, Base64.DEFAULT);
      this._isHidden                 = isHidden;
      this._isAvatar                 = isAvatar;
      
      Logger2.log("MediaUploadItem", "imageDebug:    MediaUploadItem - constructor - _mediaEncodedDataString.length() = " + _mediaEncodedDataString.length());
      Logger2.log("MediaUploadItem", "imageDebug:    MediaUploadItem - constructor - width = " + this._mediaWidth +" ; height = " + this._mediaHeight + " ; MIME-Type = " + this._mediaMimeType);
    } //if
  } //MediaUploadItem
  
  @Override
  public boolean equals(final Object o) {
    if(this == o) {
      return true;
    } //if
    if((o == null) || (this.getClass() != o.getClass())) {
      return false;
    } //if
    final MediaUploadItem that = (MediaUploadItem) o;
    // Returns false as soon as any of the six fields differs; comparing the encoded string means
    // the cost grows with image size.
    return ! Objects.equals(this._mediaWidth, that._mediaWidth) ||
         ! Objects.equals(this._mediaHeight, that._mediaHeight) ||
         ! Objects.equals(this._isHidden, that._isHidden) ||
         ! Objects.equals(this._isAvatar, that._isAvatar) ||
         ! Objects.equals(this._mediaMimeType, that._mediaMimeType) ||
         ! Objects.equals(this._mediaEncodedDataString, that._mediaEncodedDataString) ? false : true;
  } //equals
  
  public boolean getIsAvatar() {
    return this._isAvatar;
  } //getIsAvatar
  
  public boolean getIsHidden() {
    return this._isHidden;
  } //getIsHidden
  
  public String getMediaEncodedDataString() {
    return this._mediaEncodedDataString;
  } //getMediaEncodedDataString
  
  public int getMediaHeight() {
    return this._mediaHeight;
  } //getMediaHeight
  
  public String getMediaMimeType() {
    return this._mediaMimeType;
  } //getMediaMimeType
  
  public int getMediaWidth() {
    return this._mediaWidth;
  } //getMediaWidth
  
  @Override
  public int hashCode() {
    return Objects.hash(
      this._mediaMimeType,
      this._mediaEncodedDataString,
      this._mediaWidth,
      this._mediaHeight,
      this._isHidden,
      this._isAvatar
    );
  } //hashCode
  
  @JsonProperty("avatar")
  public void setIsAvatar(final boolean isAvatar) {
    this._isAvatar = isAvatar;
  } //setIsAvatar
  
  @JsonProperty("hidden")
  public void setIsHidden(final boolean isHidden) {
    this._isHidden = isHidden;
  } //setIsHidden
  
  @JsonProperty("src")
  public void setMediaEncodedDataString(final String mediaEncodedDataString) {
    this._mediaEncodedDataString = mediaEncodedDataString;
  } //setMediaEncodedDataString
  
  @JsonProperty("height")
  public void setMediaHeight(final int mediaHeight) {
    this._mediaHeight = mediaHeight;
  } //setMediaHeight
  
  @JsonProperty("type")
  public void setMediaMimeType(final String mediaMimeType) {
    this._mediaMimeType = mediaMimeType;
  } //setMediaMimeType
  
  @JsonProperty("width")
  public void setMediaWidth(final int mediaWidth) {
    this._mediaWidth = mediaWidth;
  } //setMediaWidth
} //MediaUploadItem

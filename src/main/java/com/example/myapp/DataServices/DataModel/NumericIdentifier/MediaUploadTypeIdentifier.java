/*
 * Two upload kinds, profile image and chat media, with no numeric lookup.
 */
package com.example.myapp.DataServices.DataModel.NumericIdentifier;

public enum MediaUploadTypeIdentifier
{
	profile_image, chat_media
}

package com.example.myapp.DataServices.DataAdapter.Responses;

import com.example.myapp.DataServices.DataModel.UserProfile;

import java.util.ArrayList;

/**
 * The profiles shown as eyecatchers. The server sends a JSON array.
 */
public class EyecatcherListResponse extends ArrayList<UserProfile> {
}

package com.example.myapp.DataServices.DataAdapter.Responses;

import com.example.myapp.DataServices.DataModel.UserProfile;

import java.util.ArrayList;

/**
 * The profiles of the match game, in the order to show them. The server sends a JSON array.
 */
public class MatchGameProfileListResponse extends ArrayList<UserProfile> {
}

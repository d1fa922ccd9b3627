/*
 * A mutable list that TrackFetcher fills with absolute stream URLs.
 */
package com.velsaza.hussainalhassmi;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream addresses that a remote playlist file lists, in its order; empty when the fetch
 * failed.
 */
public class PlaylistResult
{
	public final List<String> urls = new ArrayList<>();
}

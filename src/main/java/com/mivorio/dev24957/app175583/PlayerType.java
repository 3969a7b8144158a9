package com.mivorio.dev24957.app175583;

/**
 * How the player reaches a track: straight from its URL, or from the downloaded copy.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}

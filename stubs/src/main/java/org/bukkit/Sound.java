// Stand-in for the server API: the sounds the plugin plays.
package org.bukkit;

public enum Sound { BLOCK_BELL_USE, BLOCK_NOTE_BLOCK_PLING }

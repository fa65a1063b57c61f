/*
 * Lets an implementer report whether the player panel should be shown.
 */
package com.zalvono.DSfile;

public interface PlayerPanelShower {
	boolean shouldShowPlayerPanel();
}

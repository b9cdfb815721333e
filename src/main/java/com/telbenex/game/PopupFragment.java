package com.telbenex.game;

/**
 * Generic base class for popups
 */
public class PopupFragment extends MyFragment {
}

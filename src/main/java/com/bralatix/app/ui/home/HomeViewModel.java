package com.bralatix.app.ui.home;

import androidx.lifecycle.ViewModel;

/**
 * The home screen's view model, which HomeFragment obtains; it keeps no state of its own.
 */
public class HomeViewModel extends ViewModel {
}

/*
 * Declares the three button callbacks that IMSDialog invokes, plus onOkPressListner, whose methods
 * do nothing, letting a subclass override just the ones it uses.
 */
package com.bralatix.app.util;

public interface IMSCallBack {
    public interface OnOkPressListener {
        void onCancelPress();

        void onOkPress();

        void onOkPress(boolean z);
    }

    public class onOkPressListner implements OnOkPressListener {
        @Override // com.bralatix.app.util.IMSCallBack.OnOkPressListener
        public void onOkPress() {
        }

        @Override // com.bralatix.app.util.IMSCallBack.OnOkPressListener
        public void onCancelPress() {
        }

        @Override // com.bralatix.app.util.IMSCallBack.OnOkPressListener
        public void onOkPress(boolean selected) {
        }
    }
}

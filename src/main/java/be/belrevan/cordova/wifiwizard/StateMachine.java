/*
 * Gives each state action a string resource as its description. The text is looked up in the
 * caller's Resources at call time.
 */
package be.belrevan.cordova.wifiwizard;

import android.content.res.Resources;

import be.lorvonix.mobile.usage.R;

/**
 * The actions that NotificationManager.notifyAction reports.
 */
public class StateMachine {

    public enum StateAction implements DescribeableElement {
        ADD(R.string.state_action_add);

        private final int descriptionId;

        StateAction(int descriptionId) {
            this.descriptionId = descriptionId;
        }

        @Override
        public String getDescription(Resources res, Object... params) {
            // The params are not used; only the action's own resource is read.
            return res.getString(descriptionId);
        }
    }
}

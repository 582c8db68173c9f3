/*
 * Fetches the current traffi list from the TraffiManager singleton on a background thread and
 * returns it as the task result.
 */
package com.ralrilio.manager.traffi;

import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.util.BaseAsyncTask;

import java.util.ArrayList;

public class GetTraffiListTask extends BaseAsyncTask<Void, Void, ArrayList<Traffi>> {


    @Override
    protected ArrayList<Traffi> doInBackground(Void... voids) {
        return TraffiManager.getInstance().getCurrentTraffiList();
    }
}

/*
 * Declares host operations for back navigation, settings, search and drawer menu groups.
 */
package com.calsatix.kinozaltv;

import java.util.ArrayList;

public interface MainInterface {
     void setCanBack();
     void afterSettings();
     void openSettings();
     void setSearch(ArrayList<String> arrayList, Boolean resetStartNum);
     GroupItems[] getDrawer_menu();
}

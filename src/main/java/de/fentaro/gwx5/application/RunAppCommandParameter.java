/*
 * Carries the tab controller and context from Application.startAppRunnerCommand to a launch
 * command's execute.
 */
package de.fentaro.gwx5.application;

import android.content.Context;

import de.fentaro.gwx5.controller.TabController;

public class RunAppCommandParameter {
    public final TabController tabController;
    public final Context context;

    public RunAppCommandParameter(TabController tabController, Context context) {
        this.tabController = tabController;
        this.context = context;
    }
}

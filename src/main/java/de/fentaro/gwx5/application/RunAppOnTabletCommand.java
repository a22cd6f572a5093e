/*
 * Launches an app on a tablet by reloading the current tab's top layer with the app's fragment
 * builder, then renaming that layer and notifying the tab so its title refreshes.
 */
package de.fentaro.gwx5.application;

import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;

class RunAppOnTabletCommand extends  RunAppCommand {

    public RunAppOnTabletCommand(String cockpitAppName, CockpitFragmentBuilderSyntax cockpitFragmentBuilder) {
        super(cockpitAppName, cockpitFragmentBuilder);
    }

    @Override
    protected void execute(RunAppCommandParameter parameter) {
    	FragmentBase.theTopLayerOf(parameter.tabController).reload(cockpitFragmentBuilder);
        setTabName(cockpitAppName, parameter.tabController);
    }

    private void setTabName(String name, final TabController currentTab)
    {
      // Renaming before onTabTitleChanged lets the tab read the new name.
      currentTab.getTopLayer().setLayerName(name);
      currentTab.onTabTitleChanged();
    }
}

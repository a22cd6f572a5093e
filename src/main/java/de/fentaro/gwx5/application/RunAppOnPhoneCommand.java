package de.fentaro.gwx5.application;

import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;

/**
 * Phone runner. Each run opens a new layer on the current tab, built from the cockpit builder and
 * titled with the app name.
 */
class RunAppOnPhoneCommand extends  RunAppCommand {
    public RunAppOnPhoneCommand(String cockpitAppName, CockpitFragmentBuilderSyntax cockpitFragmentBuilder) {
        super(cockpitAppName, cockpitFragmentBuilder);
    }

    @Override
    protected void execute(RunAppCommandParameter parameter) {
        LayerBuilder.aNewLayer(parameter.tabController, parameter.context) // create a new Layer on the tab
                .with(cockpitFragmentBuilder)
                .nameOnPhone(cockpitAppName)
                .build() // build the Layer (now it is only a LayerBuilder)
                .create() // create the instance of the layer (not on screen, not in a tab, just a bare instance)
                .open(); // open the layer on current tab and make the layer visible
    }
}

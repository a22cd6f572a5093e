/*
 * Base for the phone and tablet launch commands, holding the app name and fragment builder that
 * their execute methods use; the no-argument constructor leaves the name empty and the builder
 * null.
 */
package de.fentaro.gwx5.application;

import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;

abstract class RunAppCommand extends ParametrizedCommand<RunAppCommandParameter> {
    protected CockpitFragmentBuilderSyntax cockpitFragmentBuilder;
    protected String cockpitAppName = "";

    public RunAppCommand() {
    }

    public RunAppCommand(String cockpitAppName, CockpitFragmentBuilderSyntax cockpitFragmentBuilder) {
        this.cockpitAppName = cockpitAppName;
        this.cockpitFragmentBuilder = cockpitFragmentBuilder;
    }
}

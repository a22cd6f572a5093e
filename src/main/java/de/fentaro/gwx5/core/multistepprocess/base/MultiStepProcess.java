package de.fentaro.gwx5.core.multistepprocess.base;

import de.fentaro.gwx5.command.Command;

import java.util.concurrent.Executor;

/**
 *
 * A Workflow Engine for UseCases
 *
 * The steps of a workflow are run on the process executor supplied by the
 * resolver. A step may end the workflow by throwing a
 * MultiStepProcessCancelledException.
 *
 */
public abstract class MultiStepProcess extends Command {

    protected final MultiStepProcessResolver os;

    public MultiStepProcess(final MultiStepProcessResolver resolver) {
        this.os = resolver;
    }

    @Override
    public final void execute() {

        final Executor p = this.os.getProcessExecutor();

        // The steps run on the resolver's executor, so execute can return before any step has
        // finished.
        p.execute(new Runnable() {
            @Override
            public void run() {
                // A cancellation ends the run quietly; any unchecked exception from a step still
                // propagates out of run to the executor.
                try {
                    doSteps();
                } catch (MultiStepProcessCancelledException e) {
                    // a cancelled process simply stops
                }
            }
        });

    }

    protected abstract void doSteps() throws MultiStepProcessCancelledException;

}

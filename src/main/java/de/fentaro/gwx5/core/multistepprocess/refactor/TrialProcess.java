package de.fentaro.gwx5.core.multistepprocess.refactor;

import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcess;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcessCancelledException;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcessResolver;

/**
 * This UseCase workflow follows through the generation of a Trial Process
 *
 */
public class TrialProcess extends MultiStepProcess
{

    /**
     *
     * @param resolver
     */
    public TrialProcess(final MultiStepProcessResolver resolver) {
        super(resolver);
    }

    /**
     * Whatever text is entered is shown back as the message; cancelling the input dialog skips the
     * message.
     */
    @Override
    protected void doSteps() throws MultiStepProcessCancelledException
    {

        // Get one question
        final String results = os.enterTextDialog("title", "message", "some text");

        // And say the answer
        os.messageDialog(results);

    }

}

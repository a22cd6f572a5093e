/*
 * Runs three resolver steps in order on the process executor. It picks a questionnaire template
 * for the parent item, creates a questionnaire from it under that parent, and opens the result on
 * the UI. A MultiStepProcessCancelledException from any step skips the rest.
 */
package de.fentaro.gwx5.core.multistepprocess.refactor;

import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.QuestionnaireTemplate;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcess;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcessCancelledException;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcessResolver;

/**
 * This UseCase workflow follows through the generation of a Questionnaire
 *
 */
public class QuestionnaireGenerateProcess extends MultiStepProcess {

    /**
     * Parent under which the questionnaire is created; it is also passed to template selection.
     */
    private final GwObject parentItem;

    public QuestionnaireGenerateProcess(final MultiStepProcessResolver resolver, final GwObject parentItem) {
        super(resolver);
        this.parentItem = parentItem;
    }

    /**
     * The template's name, not the created item's, is used as the display name.
     */
    @Override
    protected void doSteps() throws MultiStepProcessCancelledException {

        // Select questionnaire template
        final QuestionnaireTemplate qtemplate = os.selectQuestionnaireTemplate(parentItem);

        // Generate the document
        final GwObject item = os.createQuestionnaireFromTemplate(qtemplate.template, parentItem);

        // Open for display
        os.openOnUI(item, qtemplate.name);

    }

}

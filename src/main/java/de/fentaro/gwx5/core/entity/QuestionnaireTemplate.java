/*
 * Pairs a template object with its name; both fields are fixed at construction and shown by
 * toString.
 */
package de.fentaro.gwx5.core.entity;

public class QuestionnaireTemplate {
	public final GwObject template;
	public final String name;

	public QuestionnaireTemplate(GwObject template, String name) {
		this.template = template;
		this.name = name;
	}

	@Override
	public String toString() {
		return "QuestionnaireTemplate [template=" + template + ", name=" + name
				+ "]";
	}

}

/*
 * immutable pair of a title and a binary document, with value equality over both fields. equals
 * and hashCode handle null fields and compare binaryDocument through its own equals and hashCode,
 * so two instances match when both fields match.
 */
package de.fentaro.gwx5.core.entity;

/**
 * binary document from gwx-5
 * 
 */
public class Document {
	public final String title;
	public final BinaryDocument binaryDocument;

	public Document(String title, BinaryDocument binaryDocument) {
		this.title = title;
		this.binaryDocument = binaryDocument;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// hash = 31 * (31 + h(binaryDocument)) + h(title), with 0 for a null field.
		result = prime * result + ((binaryDocument == null) ? 0 : binaryDocument.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Document other = (Document) obj;
		if (binaryDocument == null) {
			if (other.binaryDocument != null)
				return false;
		} else if (!binaryDocument.equals(other.binaryDocument))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Document [title=" + title + ", binaryDocument=" + binaryDocument + "]";
	}

}

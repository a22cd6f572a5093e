package de.fentaro.gwx5.core.entity;

/**
 * The binary part of a Document: the local file path of its data and a name for it.
 */
public class BinaryDocument {
	public final String path;
	public final String name;

	public BinaryDocument(String path, String name) {
		this.path = path;
		this.name = name;
	}

	/**
	 * Hash and equality use path and name, either of which may be null, so Document can compare
	 * by value.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		BinaryDocument other = (BinaryDocument) obj;
		return (path == null ? other.path == null : path.equals(other.path))
				&& (name == null ? other.name == null : name.equals(other.name));
	}

}

/*
 * holds either the ALL marker or a gguid, and neither constructor sets both. fromString maps the
 * text "_all" to ALL and passes other text through Gguid.optionalGguid, so empty text gives
 * nullGguid and text that is not 32 hex digits throws IllegalArgumentException. idAsText turns
 * either form back into text.
 */
package de.fentaro.gwx5.core.entity;

import java.io.Serializable;

public class GguidOrAll implements Serializable
{
	public final static DefaultId ALL = new DefaultId("_all");
	
	public final Gguid gguid;
	public final DefaultId defaultId;
	
	public GguidOrAll(DefaultId defaultId) {
		this.defaultId = defaultId;
		this.gguid = null;
	}

	public GguidOrAll(Gguid gguid) {
		this.defaultId = null;
		this.gguid = gguid;
	}
		
	public String idAsText() {
		// null only when built with a null gguid.
		return defaultId!=null ? defaultId.idAsText : (gguid==null ? null : gguid.idAsText);
	}
	
	public static GguidOrAll fromString(String gguidOrAllAsText) {
		if (gguidOrAllAsText==null)
			return null;
		// the comparison must run as ALL.equals(text): DefaultId.equals accepts a String, but
		// String.equals does not accept a DefaultId.
		return ALL.equals(gguidOrAllAsText) ? new GguidOrAll(ALL) : new GguidOrAll(Gguid.optionalGguid(gguidOrAllAsText));
	}

	@Override
	public String toString() {
		return defaultId!=null ? "GguidOrAll [defaultId=" + defaultId.idAsText + "]" : "GguidOrAll [gguid=" + (gguid==null ? gguid : gguid.toString()) + "]";
	}
	
	public static class DefaultId implements Serializable {
		private final String idAsText;
		private DefaultId(String idAsText) {
			this.idAsText = idAsText;
		}
	
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			else if (obj.getClass().equals(String.class))
				return idAsText.equals((String)obj);
			if (getClass() != obj.getClass())
				return false;
			DefaultId other = (DefaultId) obj;
			if (idAsText == null) {
				if (other.idAsText != null)
					return false;
			} else if (!idAsText.equals(other.idAsText))
				return false;
			return true;
		}
	}

	
}

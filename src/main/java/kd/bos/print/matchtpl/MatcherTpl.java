package kd.bos.print.matchtpl;

import java.util.Objects;

/**
 * A matched template: its id and its type in bos_manageprinttpl ("B" for a new template, null when
 * the template has no record there). Two instances are equal when id and type are equal, so it can
 * key a map.
 */
public class MatcherTpl {

	private String tplId;
	private String tplType;

	public String getTplId() {
		return tplId;
	}

	public void setTplId(String tplId) {
		this.tplId = tplId;
	}

	public String getTplType() {
		return tplType;
	}

	public void setTplType(String tplType) {
		this.tplType = tplType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MatcherTpl)) {
			return false;
		}
		MatcherTpl other = (MatcherTpl) o;
		return Objects.equals(tplId, other.tplId) && Objects.equals(tplType, other.tplType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tplId, tplType);
	}
}

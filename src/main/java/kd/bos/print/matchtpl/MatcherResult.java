package kd.bos.print.matchtpl;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Outcome of a template match for callers: the templates of each bill, the bills of each template,
 * the selected bills no template took, and the level that decided the match (1 print condition,
 * 2 print setting, 3 print scheme, 4 default template, 0 none).
 */
public class MatcherResult {

	private int endMatchLevel;
	private Map<Object, Set<MatcherTpl>> pkTplMap = new LinkedHashMap<>(16);
	private Map<MatcherTpl, Set<Object>> tplPkMap = new LinkedHashMap<>(16);
	private Set<Object> unMatchPkIdSet = new HashSet<>(16);

	public int getEndMatchLevel() {
		return endMatchLevel;
	}

	public void setEndMatchLevel(int endMatchLevel) {
		this.endMatchLevel = endMatchLevel;
	}

	public Map<Object, Set<MatcherTpl>> getPkTplMap() {
		return pkTplMap;
	}

	public void setPkTplMap(Map<Object, Set<MatcherTpl>> pkTplMap) {
		this.pkTplMap = pkTplMap;
	}

	public Map<MatcherTpl, Set<Object>> getTplPkMap() {
		return tplPkMap;
	}

	public void setTplPkMap(Map<MatcherTpl, Set<Object>> tplPkMap) {
		this.tplPkMap = tplPkMap;
	}

	public Set<Object> getUnMatchPkIdSet() {
		return unMatchPkIdSet;
	}

	public void setUnMatchPkIdSet(Set<Object> unMatchPkIdSet) {
		this.unMatchPkIdSet = unMatchPkIdSet;
	}
}

/*
 * Single-method callback that receives a search keyword; implementers decide what searching with
 * it means.
 */
package calrorel.spt.tvisbeta.addon;

public interface  SearchPerformListener {
	public void performSearch(String keyword);
}

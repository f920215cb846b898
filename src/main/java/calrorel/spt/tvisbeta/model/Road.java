/*
 * Plain holder of a road's id and its sound and image URLs.
 */
package calrorel.spt.tvisbeta.model;

public class Road {
	
	public String Id;
	public String soundMp3URL;
	public String soundWavURL;
	public String imageUrl;
	
	public Road() {
	}
	
}

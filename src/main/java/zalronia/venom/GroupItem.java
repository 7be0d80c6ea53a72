/*
 * Holds a name and a float fenbei for one entry; GroupAdapter shows only the name.
 */
package zalronia.venom;

public class GroupItem {

	private String name;

	private float fenbei;

	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public float getFenbei() {
		return fenbei;
	}


	public void setFenbei(float fenbei) {
		this.fenbei = fenbei;
	}


	public GroupItem( String name, float fenbei) {
		this.name = name;
		this.fenbei = fenbei;
	}




	

	
	
}

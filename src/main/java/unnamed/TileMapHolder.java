package unnamed;

public final class TileMapHolder{

	public Actor stage;
	
	/**
	 * stage is set to a new Actor as soon as this is constructed.
	 */
	public TileMapHolder() {
		stage =new Actor();

	}
	
}

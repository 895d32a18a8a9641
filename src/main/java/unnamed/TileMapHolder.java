package unnamed;

public final class TileMapHolder{

	public Actor actor;
	
	/**
	 * actor is set to a new Actor as soon as this is constructed.
	 */
	public TileMapHolder() {
		actor =new Actor();

	}
	
}

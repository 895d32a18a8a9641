package unnamed;

import org.junit.Test;

public class ScratchTest {
	@Test
	public void run() throws Exception {
		Harness.start();
		Harness.choose("Driving Games");
		Harness.choose(System.getProperty("style", "Follow"));
		Harness.command(Harness.midlet.okCommand);
		Harness.waitFor(() -> Harness.state() == 44, 5000);
		Harness.key(-javax.microedition.lcdui.Canvas.FIRE);
		MissionGame g = Harness.midlet.gameWorld;
		for (int t = 0; t < 40; t++) {
			StringBuilder b = new StringBuilder("t=" + g.missionTicks + " st=" + g.state + " nodes=" + g.scrollX);
			for (int i = 0; i < 8; i++) {
				Car c = g.cars[i];
				if (c.active) b.append(" | " + i + ":" + (c.position[0] >> 10) + "," + (c.position[1] >> 10) + " h" + c.heading + " v" + c.speed + " hp" + c.health);
			}
			for (int i = 0; i < 2; i++) { Actor a = g.markers[i].actor; b.append(" U" + i + " s" + a.state + " ht" + a.height + " tgt" + (a.velocity[0]>>10) + "," + (a.velocity[1]>>10)); }
			System.out.println(b);
			Thread.sleep(500);
		}
	}
}

package com.galrivio.bip.components;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the four components (event logging, MQTT client, Node-RED access, SMS) as one program.
 */
@SpringBootApplication
public class BipComponentsApplication {

	/**
	 * Both Node-RED tests name this class, and BipSmsTest finds it by searching up from its own
	 * package.
	 */
	public static void main(String[] args) {
		SpringApplication.run(BipComponentsApplication.class, args);
	}
}

/*
 * Starts the Spring application that hosts the file-manager endpoints. Component scanning covers
 * both the fm and uploader package trees, so the action controllers and the beans they autowire
 * are registered in one context.
 */
package plus.js.fm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;

@SpringBootApplication(scanBasePackages = { "plus.js.fm", "plus.js.fm.controller", "plus.js.fm.fs", "plus.js.fm.model",
    "plus.js.uploader.controller", "plus.js.uploader.lib", "plus.js.uploader.fs" })
@EnableAutoConfiguration(exclude = { SecurityAutoConfiguration.class })
public class Application
{
    protected static final Logger logger = LogManager.getLogger(Controller.class);

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

}

package example;

import cn.calrania.event.client.EventManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * For each argument: begin, trace and end an operation, or abort it when the argument is not a
 * whole number.
 */
@SpringBootApplication
public class ExampleApplication implements CommandLineRunner {

    @Autowired
    EventManager eventManager;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void run(String... args) {
        for (String arg : args) {
            eventManager.begin(this, "parse", arg);
            try {
                eventManager.trace(this, "parsed", "value " + Integer.parseInt(arg));
                eventManager.end(this, "done");
            } catch (NumberFormatException e) {
                eventManager.abort(this, e, "not a whole number");
            }
        }
    }
}

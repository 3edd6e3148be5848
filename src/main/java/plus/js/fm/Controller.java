/*
 * Shared base for the action controllers, giving each one a class logger and the current HTTP
 * request.
 */
package plus.js.fm;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class Controller
{
    protected static final Logger logger = LogManager.getLogger(Controller.class);

    /**
     * Spring injects a proxy here that resolves to whichever request the current thread is
     * handling.
     */
    @Autowired
    protected HttpServletRequest request;

}

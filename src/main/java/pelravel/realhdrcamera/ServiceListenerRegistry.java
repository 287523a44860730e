/*
 * Contract for adding and removing ProcessRequest objects from a registry.
 */
package pelravel.realhdrcamera;

import pelravel.realhdrcamera.service.ProcessRequest;

public interface ServiceListenerRegistry {
	void register(ProcessRequest newRequest);
	void unregister(ProcessRequest request);
}

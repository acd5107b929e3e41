package com.valdador.autoupdate.server.events;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Records what clients report of their updates and rollbacks, one JSON line an event in the data
 * folder's events.log.
 */
@RestController
public class EventController {

	private final File log;
	private final ObjectMapper objectMapper = new ObjectMapper();

	public EventController(@Value("${data.dir}") File dataDir) {
		this.log = new File(dataDir, "events.log");
	}

	@PostMapping("/events/{type:update|rollback}/{outcome:success|error}")
	public synchronized void record(@PathVariable String type, @PathVariable String outcome, @RequestParam UUID patchId,
			@RequestParam(required = false) String data, @RequestParam(required = false) String clientEnv,
			Principal principal) throws IOException {
		Map<String, Object> event = new LinkedHashMap<>();
		event.put("time", new Date());
		event.put("event", type + "/" + outcome);
		event.put("patchId", patchId);
		event.put("client", principal.getName());
		event.put("clientEnv", clientEnv);
		event.put("data", data);
		FileUtils.writeStringToFile(log, objectMapper.writeValueAsString(event) + "\n", StandardCharsets.UTF_8, true);
	}
}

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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Records what clients report of their updates and rollbacks, one JSON line an event in the data
 * folder's events.log.
 */
@RestController
public class EventController {

	@Value("${data.dir}")
	private File dataDir;

	/**
	 * This is a plain ObjectMapper, so Date values are written as epoch milliseconds.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * The patch id is left out when a client fails before it knows the patch, as the updater does
	 * with a backup it cannot open.
	 */
	@RequestMapping(value = "/events/{type:update|rollback}/{outcome:success|error}", method = RequestMethod.POST)
	public synchronized void record(@PathVariable String type, @PathVariable String outcome,
			@RequestParam(required = false) UUID patchId,
			@RequestParam(required = false) String data, @RequestParam(required = false) String clientEnv,
			Principal principal) throws IOException {
		// The method is synchronized, so lines from concurrent requests don't interleave in the
		// file. LinkedHashMap keeps the keys in this order in each line.
		Map<String, Object> event = new LinkedHashMap<>();
		event.put("time", new Date());
		// For example, "update/success" or "rollback/error".
		event.put("event", type + "/" + outcome);
		// Absent parameters are written as JSON null.
		event.put("patchId", patchId);
		event.put("client", principal.getName());
		event.put("clientEnv", clientEnv);
		event.put("data", data);
		// Appends to the file. The trailing newline keeps the log at one event per line.
		FileUtils.writeStringToFile(new File(dataDir, "events.log"), objectMapper.writeValueAsString(event) + "\n", StandardCharsets.UTF_8, true);
	}
}

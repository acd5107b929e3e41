package com.valdador.autoupdate.server.channel;

import com.valdador.autoupdate.server.channel.dto.UpdatePlanDto;
import com.valdador.autoupdate.server.patch.Version;
import com.valdador.autoupdate.server.security.HasAccess;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.servletapi.SecurityContextHolderAwareRequestWrapper;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UpdateController {

	@Autowired
	private Channels channels;

	/**
	 * The projectId pattern takes the whole segment, so dots in it are not cut off as an
	 * extension.
	 */
	@RequestMapping(value = "/updates/{projectId:.+}/{channelId}/check", method = RequestMethod.GET)
	public UpdatePlanDto check(@PathVariable final String projectId, @PathVariable final String channelId,
			@RequestParam final String version, SecurityContextHolderAwareRequestWrapper request) {
		UpdatePlan plan = UpdatePlan.EMPTY;
		UpdateChannel updateChannel = channels.get(Channel.ChannelId.of(channelId, projectId));
		// Without access to the channel's project, the empty plan is returned rather than an
		// error.
		if (HasAccess.hasAccessToProject(updateChannel.getChannel().getProject(), request)) {
			plan = updateChannel.checkUpdates(new Version(version));
		}
		return new UpdatePlanDto(plan);
	}
}

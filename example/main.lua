-- A short app: loads the plug-in, prints each event its listener gets and shows each ad once it arrives.
local applovin = require "plugin.applovin"

local function listener( event )
	local line = "event: " .. event.status .. " isError=" .. tostring( event.isError ) .. " provider=" .. event.provider
	for _, name in ipairs{ "errorCode", "percentageViewed", "fullyWatched", "amount", "currency" } do
		if event[name] ~= nil then
			line = line .. " " .. name .. "=" .. tostring( event[name] )
		end
	end
	print( line )

	if event.status == "adReceived" then
		print( "show: " .. tostring( applovin.show() ) )
	elseif event.status == "rewardedAdReceived" then
		print( "showRewarded: " .. tostring( applovin.showRewarded() ) )
	end
end

-- A mistake that the plug-in reports: fetch before init fails once the listener is there.
print( "fetch before init: " .. tostring( applovin.fetch() ) )
print( "init: " .. tostring( applovin.init( "example-sdk-key", listener ) ) )
print( "fetch: " .. tostring( applovin.fetch() ) )

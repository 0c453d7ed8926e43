package ru.branora.transport.backbone.http.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Пропускает запрос, только если адрес клиента допущен {@link IpAccessHolder}, иначе отвечает 403
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class IpAccessFilter extends OncePerRequestFilter {

    private final IpAccessHolder holder;

    public IpAccessFilter(IpAccessHolder holder) {
        this.holder = holder;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if (!holder.isAllowed(request.getRemoteAddr())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        chain.doFilter(request, response);
    }
}

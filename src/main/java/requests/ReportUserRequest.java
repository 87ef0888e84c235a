/*
 * Pairs a user id with a report DTO for use as a key. Whether two separately built reports match
 * depends on ReportUserRequestDto's own equals.
 */
package requests;

import com.example.myapp.DataServices.DataTransferObjects.ReportUserRequestDto;

import java.util.Objects;

/**
 * Pending-request key of a user report; equal for the same user and report.
 */
public class ReportUserRequest {
    private String userId;
    private ReportUserRequestDto dto;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDto(ReportUserRequestDto dto) {
        this.dto = dto;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReportUserRequest that = (ReportUserRequest) o;
        // The DTO is compared through its equals, and two null DTOs count as equal.
        return Objects.equals(userId, that.userId) && Objects.equals(dto, that.dto);
    }

    @Override
    public int hashCode() {
        // Objects.hash calls dto.hashCode, which must agree with the DTO's equals.
        return Objects.hash(userId, dto);
    }
}
